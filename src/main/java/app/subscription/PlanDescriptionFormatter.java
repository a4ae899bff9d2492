/*
 * Turns a Plan into user-facing text. It looks up the "plan_description_string" template and fills
 * its price, currency, period and description placeholders. It is built only through create, and
 * it holds its MessageResolver for every apply call.
 */
package app.subscription;

import app.messages.MessageResolver;
import com.gallavio.functional.Mapper;
import com.gallavio.subscription.model.Plan;

import java.text.DecimalFormat;

public class PlanDescriptionFormatter implements Mapper<Plan, String> {
    public static PlanDescriptionFormatter create(MessageResolver stringResources) {
        return new PlanDescriptionFormatter(stringResources);
    }

    private PlanDescriptionFormatter(MessageResolver stringResources) {
        this.stringResources = stringResources;
    }

    @Override
    public String apply(Plan plan) {
        return formatDescription(plan);
    }

    //
    // Helpers
    //

    /**
     * Format the string description using string resources
     */

    private String formatDescription(Plan plan) {
        // "####0.##" prints at least one integer digit, at most two decimals and no trailing
        // zeros, using HALF_EVEN rounding and the default locale's symbols. For example, 9.5 gives
        // "9.5", 10.0 gives "10" and 4.999 gives "5".
        DecimalFormat decimalFormat = new DecimalFormat("####0.##");

        // Each replace swaps every occurrence of its placeholder. A null description becomes
        // empty, but String.replace throws NullPointerException if the currency or period is null.
        final String description = stringResources.lookup("plan_description_string")
                                              .replace("${PRICE}"      , decimalFormat.format(plan.getPrice()))
                                              .replace("${CURRENCY}"   , plan.getCurrency())
                                              .replace("${PERIOD}"     , plan.getPeriod())
                                              .replace("${DESCRIPTION}", plan.getDescription() == null ? "" : plan.getDescription());
        return description;
    }

    private final MessageResolver stringResources;
}
