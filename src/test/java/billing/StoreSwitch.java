package billing;

/** The tests' switch of the billing stand-in: with true, later purchases complete; with false, none does. */
public final class StoreSwitch {

    private StoreSwitch() {
    }

    public static void setPaid(boolean paid) {
        synchronized (BillingStore.class) {
            BillingStore.sPaid = paid;
        }
    }
}
