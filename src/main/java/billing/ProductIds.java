package billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Play product ids the app names.
 */
public final class ProductIds {

    /** Owning any of these unlocks the app; the older subscriptions still count. */
    public static final String[] UNLOCK_PRODUCT_IDS = {"buy_unlock", "subscription_1_month_13032018",
            "subscription_6_months_13032018", "subscription_1_year_20181126", "subscription_1_month_20210116",
            "subscription_1_year_20210612"};

    /** Consumables that end a lockout early (ChooseEarlyExitPriceDialog offers 1 to 8). */
    public static final String[] PAID_EXIT_PRODUCT_IDS = {"buy_paid_exit_1", "buy_paid_exit_2", "buy_paid_exit_3",
            "buy_paid_exit_4", "buy_paid_exit_5", "buy_paid_exit_6", "buy_paid_exit_7", "buy_paid_exit_8"};

    /** Consumables that clear the entry password or the prohibited-changes password. */
    public static final String[] PASSWORD_RESET_PRODUCT_IDS = {"remove_entry_password_1", "remove_entry_password_2",
            "remove_entry_password_3", "remove_entry_password_4", "remove_any_change_password_1",
            "remove_any_change_password_2", "remove_any_change_password_3", "remove_any_change_password_4"};

    /**
     * The ids of one product type, "inapp" or "subs" (BillingClient.ProductType).
     */
    public static List<String> getProductIds(String productType) {
        List<String> ids = new ArrayList<>();
        // The unlock subscriptions are the ids named subscription_*; the rest are in-app products.
        for (String id : UNLOCK_PRODUCT_IDS) {
            if (id.startsWith("subscription_") == productType.equals("subs"))
                ids.add(id);
        }
        if (productType.equals("inapp")) {
            ids.addAll(Arrays.asList(PAID_EXIT_PRODUCT_IDS));
            ids.addAll(Arrays.asList(PASSWORD_RESET_PRODUCT_IDS));
        }
        return ids;
    }
}
