/*
 * Lists the companies, each taking its id from declaration order, its ticker from the constant
 * name and a lowercased translation key. Reordering the constants therefore changes the ids, and
 * byId rejects any id outside 0 to COUNT - 1.
 */
package dev.valnerio.stock.market;

import java.util.Locale;

/** The listed companies; each ordinal is the company id. */
public enum StockCompany {
    ANVF, AUVN, BZTH, CDBN, CHRN, CPST, CRAT, CRTL, DLUX, ENDP,
    FSHC, FURN, GLLM, GLSH, HNYG, INKP, KILN, LODN, LVFH, MOWD,
    OAKV, OBSV, PRSM, PSTN, QTZR, RLBK, RSMX, SCEH, VFIN, WHTM;

    public static final int COUNT = 30;
    private static final StockCompany[] ALL = values();

    public int id() { return ordinal(); }
    public String ticker() { return name(); }
    public String translationKey() { return "stock.valnerio.company." + name().toLowerCase(Locale.ROOT); }
    public static boolean valid(int id) { return id >= 0 && id < COUNT; }
    public static StockCompany byId(int id) {
        if (!valid(id)) throw new IllegalArgumentException("Unknown stock company");
        return ALL[id];
    }
}
