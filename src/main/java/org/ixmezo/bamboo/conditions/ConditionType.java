package org.ixmezo.bamboo.conditions;

/**
 * Conditions the ConditionEvaluator can check.
 */
public enum ConditionType {
    LICENSED
}
