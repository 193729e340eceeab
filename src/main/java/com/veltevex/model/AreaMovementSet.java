/*
 * Groups area movements under one movement id and keeps a trigger counter per movement, keyed by
 * the movement's hashCode. Callers append movements, raise a counter with increaseLimit, test
 * counters with isLimitOver or isFullLimit, and clear them with the reset methods. A movement must
 * not change after append, since both the set and the counter map find it by its hash.
 */
package com.veltevex.model;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AreaMovementSet {
    private Set<AreaMovement> mMovementActions = new HashSet<>();
    private AbstractMap<Integer, Integer> mLimits = new HashMap<>();

    public final int mMovementId;

    public AreaMovementSet(int id) {
        mMovementId = id;
    }

    /**
     * A movement equal to one already held is ignored, so its counter keeps its value.
     */
    public void append(AreaMovement model) {
        if (!mMovementActions.contains(model)) {
            mLimits.put(model.hashCode(), 0);
            mMovementActions.add(model);
        }
    }

    public boolean isLimitOver(AreaMovement model) {
        // True once the counter reaches 1; a movement never appended gives false.
        return mLimits.containsKey(model.hashCode()) && mLimits.get(model.hashCode()) >= 1;
    }

    public boolean isFullLimit() {
        // Compares the counter total with the number of entries: counts 1 and 1 give 2 == 2 and
        // true, counts 2 and 0 also give true, and an empty set gives 0 == 0 and true.
        int sum = 0;
        for (Integer limit : mLimits.values()) {
            sum += limit;
        }
        return sum == mLimits.size();
    }

    public void resetLimits() {
        for (Integer movementHash : mLimits.keySet()) {
            mLimits.put(movementHash, 0);
        }
    }

    public AreaMovement getFirstAction() {
        // HashSet keeps no insertion order, so this need not be the first movement appended; an
        // empty set throws NoSuchElementException.
        return mMovementActions.iterator().next();
    }

    public Set<AreaMovement> getMovementActions() {
        return mMovementActions;
    }

    /**
     * Movements never appended are ignored here and in resetLimit.
     */
    public void increaseLimit(AreaMovement model) {
        Integer limit = mLimits.get(model.hashCode());
        if (limit != null) {
            mLimits.put(model.hashCode(), limit + 1);
        }
    }

    public void resetLimit(AreaMovement model) {
        Integer limit = mLimits.get(model.hashCode());
        if (limit != null) {
            mLimits.put(model.hashCode(), 0);
        }
    }

    /**
     * Clears the counters of movements whose approach distance is strictly less than distance.
     */
    public void resetAtBottom(float distance) {
        for (AreaMovement model : mMovementActions) {
            if (model.mApproachDistance < distance) {
                resetLimit(model);
            }
        }
    }
}
