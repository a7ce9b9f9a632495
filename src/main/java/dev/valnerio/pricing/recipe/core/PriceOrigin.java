/*
 * Says whether a PriceTrace value was fixed as an anchor or derived from a recipe.
 */
package dev.valnerio.pricing.recipe.core;

public enum PriceOrigin {ANCHOR, RECIPE}
