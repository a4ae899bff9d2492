/*
 * Immutable ReadyState holding a non-null description, with equality and hashing based only on
 * that description.
 */
package app.subscription;

final class ReadyStateValue extends PlanState.ReadyState {
    private final String planDescription;

    ReadyStateValue(String planDescription) {
        // Rejecting null here lets equals and hashCode skip null checks.
        if (planDescription == null) {
            throw new NullPointerException("Null planDescription");
        } else {
            this.planDescription = planDescription;
        }
    }

    @Override
    public String getPlanDescription() {
        return planDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any ReadyState implementation with an equal description counts as equal, not only this
        // class.
        if (o instanceof PlanState.ReadyState) {
            PlanState.ReadyState that = (PlanState.ReadyState) o;
            return this.planDescription.equals(that.getPlanDescription());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is (1 * 1000003) XOR the description's hash, which matches equals because both
        // use only the description.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.planDescription.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "Ready{"
                + "planDescription=" + planDescription
                + "}";
    }

}
