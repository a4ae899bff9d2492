/*
 * Holds an immutable pair of two possibly-null values, with equality by value and a hash that
 * mixes both sides.
 */
package com.gallavio.util;

/**
 * Pair POJO object.
 *
 * @param <L> the Left type
 * @param <R> the Right type
 */
public class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }

        Pair v = (Pair) o;
        // A null side equals only null; otherwise each side uses its own equals.
        return (this.left == null ? v.getLeft() == null : this.left.equals(v.getLeft()))
                && (this.right == null ? v.getRight() == null : this.right.equals(v.getRight()));
    }

    @Override
    public int hashCode() {
        // XORs both side hashes, with null counting as 0, so Pair(a, b) and Pair(b, a) get the
        // same hash.
        int hashCode = 0;
        if (left != null) {
            hashCode ^= left.hashCode();
        }

        if (right != null) {
            hashCode ^= right.hashCode();
        }

        return hashCode;
    }
}
