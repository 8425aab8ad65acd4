/*
 * Describes one subscription plan: id, namespace, display price string, discount fraction, month
 * count, and string-resource ids for title, description and period name, with a fallback name.
 * Instances come from the Builder for the built-in plans, from fromJson for server data, or from a
 * Parcel. The text getters resolve resources through a Context and fall back to the fallback name
 * or an empty string when the context is null, the resource id is not positive, or the lookup
 * throws.
 */
package net.welrania.free.vpn.proxy.client.subscription.plans;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import net.welrania.free.vpn.proxy.client.R;

import org.json.JSONObject;

public class SubscriptionPlan implements Parcelable
{
  private int planId;
  private String fallbackName;
  private int months;
  private int periodNameRes;
  private String namespace;
  private String price;
  private float discount;
  private int titleRes;
  private int descriptionRes;

  public SubscriptionPlan(int id, String name, int months, String periodName, String namespace, String price, float discount, int titleRes, int descriptionRes)
  {
    this.planId = id;
    this.fallbackName = name;
    this.months = months;
    // Only the exact string "year" selects the one-year label; "month", null or any other value,
    // such as a JSON type of "yearly", gives one month.
    this.periodNameRes = "year".equals(periodName) ? R.string.one_year : R.string.one_month;
    this.namespace = namespace;
    this.price = price;
    this.discount = discount;
    this.titleRes = titleRes;
    this.descriptionRes = descriptionRes;
  }

  public int getId() {
    return planId;
  }

  /**
   * fromJson stores -1 for unrecognised namespaces, and the Builder leaves 0 when setTitle is not
   * called; both fail the positive check and return fallbackName.
   */
  public String getTitle(Context context) {
    try {
      if (context != null && titleRes > 0)
        return context.getString(titleRes);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return fallbackName;
  }

  public String getPeriodName(Context context) {
    try {
      if (context != null && periodNameRes > 0)
        return context.getString(periodNameRes);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }

  public String getNamespace() {
    return namespace;
  }

  public String getPrice() {
    return price;
  }

  /**
   * The fraction becomes a whole percent for the vcm_discount format: 0.05 * 100 rounds to 5, and
   * 0.125 gives 13 because Math.round rounds half up.
   */
  public String getDiscountLabel(Context context) {
    if (context != null) {
      try {
        return String.format(context.getString(R.string.vcm_discount), Math.round(discount * 100));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return "";
  }

  public int getMonths() {
    return months;
  }

  public String getDescription(Context context) {
    try {
      if (context != null && descriptionRes > 0)
        return context.getString(descriptionRes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public boolean matchesId(int id) {
    return id == planId;
  }

  public static class Builder {
    /**
     * Only Yearly yields the one-year period in build; Monthly and an unset null period both yield
     * one month.
     */
    public enum BillingPeriod {
      Monthly,
      Yearly
    }

    /**
     * Fields that are never set keep Java defaults, 0 or null, and are passed to the plan as they
     * are.
     */
    private int planId;
    private String fallbackName;
    private BillingPeriod period;
    private int months;
    private String namespace;
    private String price;
    private float discount;
    private int titleRes;
    private int descriptionRes;

    public Builder setId(int id) {
      this.planId = id;
      return this;
    }

    /**
     * titleRes is a string resource. fallback is shown when that resource cannot be used.
     */
    public Builder setTitle(int titleRes, String fallback) {
      this.titleRes = titleRes;
      fallbackName = fallback;
      return this;
    }

    public Builder setPeriod(BillingPeriod period) {
      this.period = period;
      return this;
    }

    public Builder setMonths(int months) {
      this.months = months;
      return this;
    }

    public Builder setNamespace(String namespace) {
      this.namespace = namespace;
      return this;
    }

    public Builder setPrice(String price) {
      this.price = price;
      return this;
    }

    public Builder setDiscount(float discount) {
      this.discount = discount;
      return this;
    }

    public Builder setDescriptionRes(int descriptionRes) {
      this.descriptionRes = descriptionRes;
      return this;
    }

    public SubscriptionPlan build() {
      return new SubscriptionPlan(planId, fallbackName, months, period == BillingPeriod.Yearly ? "year" : "month", namespace, price, discount, titleRes, descriptionRes);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Field order here must match the Parcel constructor exactly. planId and titleRes are not
    // written, so a plan read back has id 0 and titleRes 0, and getTitle returns fallbackName.
    dest.writeString(this.fallbackName);
    dest.writeInt(this.months);
    dest.writeInt(this.periodNameRes);
    dest.writeString(this.namespace);
    dest.writeString(this.price);
    dest.writeFloat(this.discount);
    dest.writeInt(this.descriptionRes);
  }

  protected SubscriptionPlan(Parcel in)
  {
    this.fallbackName = in.readString();
    this.months = in.readInt();
    this.periodNameRes = in.readInt();
    this.namespace = in.readString();
    this.price = in.readString();
    this.discount = in.readFloat();
    this.descriptionRes = in.readInt();
  }

  /**
   * The platform calls createFromParcel and newArray; both only forward to the two helper methods
   * above them.
   */
  public static final Parcelable.Creator<SubscriptionPlan> CREATOR = new Parcelable.Creator<SubscriptionPlan>()
  {
    public SubscriptionPlan parseParcel(Parcel source) {
      return new SubscriptionPlan(source);
    }

    public SubscriptionPlan[] newPlanArray(int size) {
      return new SubscriptionPlan[size];
    }

    @Override
    public SubscriptionPlan createFromParcel(Parcel source) {
      return parseParcel(source);
    }

    @Override
    public SubscriptionPlan[] newArray(int size) {
      return newPlanArray(size);
    }
  };

  /**
   * Missing keys take org.json defaults: id and months become 0, namespace becomes empty, and name
   * falls back to the namespace. The price is the euro sign plus Double.toString of the net
   * monthly price, so 5 becomes "€5.0" and 2.95 becomes "€2.95".
   */
  public static SubscriptionPlan fromJson(JSONObject j)
  {
    if (j == null)
      return null;

    int id = j.optInt("id");
    String namespace = j.optString("namespace");
    String planName = j.optString("name", namespace);
    int months = j.optInt("months");
    String price = "€" + j.optDouble("monthly_price_vat_exc");
    float discount = (float) j.optDouble("discount");
    String period = j.optString("type");

    int titleRes = -1;
    int descriptionRes = -1;

    if (namespace != null) {
      // Splitting on "1" takes the text after the first "1", so "monthly1streamer" gives
      // "streamer". A namespace without "1" gives one token, and "monthly11x" gives an empty
      // second token; both keep the -1 resource ids.
      String[] token = namespace.split("1");
      if (token.length > 1) {
        String name = token[1];
        if (name != null && name.length() > 0) {
          switch (name) {
            case "text_and_browse":
              titleRes = R.string.text_and_browse_plan;
              descriptionRes = R.string.text_and_browse_plan_description;
              break;
            case "streamer":
              titleRes = R.string.streamer_plan;
              descriptionRes = R.string.streamer_plan_description;
              break;
            case "paranoid_t0r":
              titleRes = R.string.paranoid_t0r_plan;
              descriptionRes = R.string.paranoid_t0r_plan_description;
              break;
            case "ultimate":
              titleRes = R.string.ultimate_plan;
              descriptionRes = R.string.ultimate_plan_description;
              break;
          }
        }
      }
    }

    return new SubscriptionPlan(id, planName, months, period, namespace, price, discount, titleRes, descriptionRes);
  }
}
