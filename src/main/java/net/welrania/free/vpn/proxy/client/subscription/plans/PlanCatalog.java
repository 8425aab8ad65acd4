/*
 * Keeps subscription plans keyed by namespace in insertion order, plus a ratio that starts at 1.0.
 * addPlan adds or replaces one plan, and loadFromJson rebuilds the set from a JSON "plans" array.
 */
package net.welrania.free.vpn.proxy.client.subscription.plans;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanCatalog
{
  private LinkedHashMap<String, SubscriptionPlan> plansByNamespace;
  private float vcmToDayRatio;

  {
    plansByNamespace = new LinkedHashMap<>();
    vcmToDayRatio = 1.0f;
  }

  public void addPlan(SubscriptionPlan plan) {
    plansByNamespace.put(plan.getNamespace(), plan);
  }

  /**
   * Returns the live LinkedHashMap under its HashMap supertype, so iteration follows insertion
   * order and changes made through it show in the catalog.
   */
  public HashMap<String, SubscriptionPlan> getPlans() {
    return plansByNamespace;
  }

  public float getVcmToDayRatio() {
    return vcmToDayRatio;
  }

  public void loadFromJson(JSONObject j) {
    if (j == null)
      return;

    LinkedHashMap<String, SubscriptionPlan> plans = new LinkedHashMap<>();

    JSONArray jp = j.optJSONArray("plans");
    for (int i = 0; i < jp.length(); i++) {
      JSONObject jplan = jp.optJSONObject(i);
      if (jplan != null) {
        SubscriptionPlan plan = SubscriptionPlan.fromJson(jplan);
        if (plan != null) {
          plans.put(plan.getNamespace(), plan);
        }
      }
    }

    // When no entry parses, the current plans are kept; the ratio below is set either way.
    if (plans.size() > 0) {
      plansByNamespace.clear();
      plansByNamespace.putAll(plans);
    }

    vcmToDayRatio = (float)j.optDouble("vcm_to_day_ratio");
  }
}
