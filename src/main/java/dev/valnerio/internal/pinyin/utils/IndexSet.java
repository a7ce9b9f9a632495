package dev.valnerio.internal.pinyin.utils;

/** The set of positions in a pinyin string at which an element's match can end. */
public final class IndexSet {
}
