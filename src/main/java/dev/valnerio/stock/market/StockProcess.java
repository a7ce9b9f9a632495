/*
 * Simulates one stock's log price one quote slot at a time and saves or restores that state as a
 * CompoundTag. create draws parameters by profile. HIGH and LOW oscillate around a slowly
 * wandering center, while GROWTH and DECLINE follow a precomputed daily baseline toward a multiple
 * of the initial price. Each step first draws a new random phase once phaseUntil is reached, then
 * moves current toward a target through advanceFraction, which caps each move and the distance
 * from dayOpen. load rejects any state that breaks the bounds and relations that step maintains.
 */
package dev.valnerio.stock.market;

import java.util.random.RandomGenerator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

final class StockProcess {
    /**
     * save stores the ordinal and load treats ordinals 0 and 1 as the oscillating profiles, so the
     * order of these constants is part of the saved format.
     */
    enum Profile { HIGH, LOW, DECLINE, GROWTH }

    private static final double LN2 = Math.log(2.0);
    /**
     * Oscillator centers are this bound times a tanh, which keeps them strictly within a factor of
     * 1.40 of the initial price.
     */
    private static final double CENTER_BOUND = Math.log(1.40);
    private static final double YOUNG_CENTER_BOUND = Math.log(1.12);
    private static final double MATURE_CENTER_BOUND = Math.log(1.04);
    // Trend quotes move at most about 1.2% per step and 10% per day.
    private static final double TREND_STEP_LIMIT = Math.log(1.012);
    private static final double TREND_DAY_LIMIT = Math.log(1.10);

    final Profile profile;
    final double initial;
    /**
     * The slots of p mean different things for the two families, as listed in create. baseline is
     * empty for HIGH and LOW; otherwise it holds the log offset from the initial price at each
     * whole day.
     */
    final double[] p, baseline;
    private final double initialLog;
    private QuoteRates rates;
    /**
     * All values are log prices. For trends, deviation is current minus center. For oscillators it
     * is the unsquashed value behind that gap, and latentCenter is the unbounded value whose tanh
     * places the center.
     */
    double current, center, latentCenter, deviation, dayOpen;
    double phaseTarget;
    double phaseVol = 1.0;
    long phaseUntil = -1L;

    private StockProcess(Profile profile, double initial, double[] p, double[] baseline) {
        this.profile = profile; this.initial = initial; this.p = p; this.baseline = baseline;
        double initialLog = Math.log(initial);
        this.initialLog = initialLog;
        dayOpen = initialLog;
        center = initialLog;
        current = initialLog;
    }

    static StockProcess create(Profile profile, RandomGenerator rng) {
        // Log-uniform from 50000 to 500000; a draw of 0.5 gives 50000 times sqrt(10), about
        // 158114.
        double initial = 50000.0 * Math.exp(rng.nextDouble() * Math.log(10.0));
        if (profile == Profile.HIGH || profile == Profile.LOW) {
            boolean high = profile == Profile.HIGH;
            // Parameters: 0 noise volatility, 1 center half-life, 2 deviation half-life,
            // 3 phase days, 4 phase target scale, 5 daily jump rate, 6 jump size,
            // 7 step limit, 8 day limit, 9 deviation bound, 10 deviation scale.
            double[] p = {
                high ? uniform(rng, .110, .145) : uniform(rng, .040, .060),
                uniform(rng, 60, 160),
                high ? uniform(rng, 4, 9) : uniform(rng, 8, 18),
                high ? uniform(rng, 8, 24) : uniform(rng, 12, 35),
                high ? uniform(rng, .35, .75) : uniform(rng, .15, .40),
                high ? uniform(rng, .010, .030) : uniform(rng, .003, .010),
                high ? uniform(rng, .025, .065) : uniform(rng, .010, .025),
                high ? uniform(rng, .025, .035) : uniform(rng, .012, .018),
                Math.log(high ? 1.25 : 1.15), Math.log(high ? 5.0 : 2.0), high ? .92 : 1.0
            };
            return new StockProcess(profile, initial, p, new double[0]);
        }
        boolean growth = profile == Profile.GROWTH;
        // Triangular distribution of the trend length in days, peaked midway.
        double u = rng.nextDouble();
        double span = 1800 - 900;
        // Inverse CDF of a triangle on 900 to 1800: u = 0.5 gives 900 + sqrt(0.5 * 810000 / 2) =
        // 1350, the peak.
        int duration = (int) Math.round(u < .5
            ? 900 + Math.sqrt(u * span * span / 2)
            : 1800 - Math.sqrt((1 - u) * span * span / 2));
        // Parameters: 0 days, 1 multiplier, 2/3 sigma range, 4/5 deviation half-life range,
        // 6/7 amplitude range, 8 phase days, 9 center half-life.
        double[] p = {
            duration,
            8.0 * Math.exp(rng.nextDouble() * Math.log(2.5)),
            uniform(rng, 0.020, 0.0225),
            uniform(rng, 0.009, 0.011),
            uniform(rng, 12, 22),
            uniform(rng, 6, 10),
            uniform(rng, 0.26, 0.40),
            uniform(rng, 0.025, 0.045),
            uniform(rng, 18, 40),
            uniform(rng, 40, 100)
        };
        // Build the baseline from a smoothed random pace that tapers off in the last
        // fifth of the trend, then scale the path to the target.
        double[] baseline = new double[duration + 1];
        double pressure = 0;
        double ar = .975;
        for (int day = 0; day < duration; day++) {
            // AR(1) whose noise is scaled by sqrt(1 - ar * ar), so pressure keeps a stationary
            // spread of 0.65.
            pressure = ar * pressure + Math.sqrt(1 - ar * ar) * rng.nextGaussian() * .65;
            double phase = (day + .5) / duration;
            // Phase stays below 1, so the taper stays above 0. Each increment, between exp(-0.7)
            // and exp(0.7) before tapering, is therefore positive, and the path rises strictly, as
            // load requires.
            double exhaustion = phase < .8 ? 1
                : .5 * (1 + Math.cos(Math.PI * (phase - .8) / .2));
            baseline[day + 1] = baseline[day]
                + Math.exp(.7 * Math.tanh(pressure / .7)) * exhaustion;
        }
        double total = baseline[duration];
        // p[1] lies between 8 and 20, so a growth trend ends 8 to 20 times the initial price and a
        // decline ends at 1/8 to 1/20 of it.
        double target = (growth ? 1 : -1) * Math.log(p[1]);
        for (int day = 0; day <= duration; day++) baseline[day] = target * baseline[day] / total;
        baseline[duration] = target; // Pin the endpoint exactly against rounding drift.
        return new StockProcess(profile, initial, p, baseline);
    }

    /**
     * dayOpen is the reference for the daily limit in advanceFraction; without this call at each
     * day's start, the limit keeps counting from an older open.
     */
    void startDay() { dayOpen = current; }

    long quote() {
        double cents = Math.exp(current) * 100;
        // Reject prices below one cent or too large to round to an exact cent.
        if (!Double.isFinite(cents) || cents < 1.0
                || cents > 9E15)
            throw new IllegalStateException("Stock quote outside exact cent range");
        return Math.round(cents);
    }

    void step(long day, int step, RandomGenerator rng) {
        step(day, step, rng, StockClock.SESSION);
    }

    void step(long day, int step, RandomGenerator rng, StockSession session) {
        int steps = session.quoteCount();
        if (step < 1 || step > steps) throw new IllegalArgumentException("Invalid stock quote slot");
        // QuoteRates depends only on p and the quote count, so it is reused until a session with a
        // different count arrives.
        if (rates == null || rates.steps != steps) rates = new QuoteRates(steps);
        // phaseUntil starts at -1, so the first step on any day from -1 on draws a phase, and this
        // happens before the move so the move uses the new target.
        if (day >= phaseUntil) startPhase(day, rng);
        if (profile == Profile.HIGH || profile == Profile.LOW) oscillate(rng);
        else trend(day, step, rng);
        // The quote is discarded; this call only throws if the new price has no exact cent quote.
        quote();
    }

    private final class QuoteRates {
        final int steps;
        final double sqrtSteps;
        final double centerPhi, centerNoise, phi, maturePhi, noiseScale, jumpChance;

        QuoteRates(int steps) {
            this.steps = steps;
            sqrtSteps = Math.sqrt(steps);
            if (baseline.length == 0) {
                double k = LN2 / p[2];
                phi = Math.exp(-k / steps);
                maturePhi = phi;
                // Exact discretization of an Ornstein-Uhlenbeck deviation with daily rate k,
                // giving a stationary spread of p[0] / sqrt(2k). For example, a 6-day half-life
                // gives k = 0.1155 and a spread of about 2.08 * p[0].
                noiseScale = p[0] * Math.sqrt((1 - phi * phi) / (2 * k));
                centerPhi = Math.exp(-LN2 / p[1] / steps);
                // Spreads the daily jump rate over the slots: 0.02 jumps a day across 12 slots is
                // a 1/600 chance per slot.
                jumpChance = p[5] / steps;
            } else {
                phi = Math.exp(-LN2 / (p[4] * steps));
                // For trends, phi uses the young half-life p[4] and maturePhi uses the mature one,
                // p[5]; trend adds its own noise.
                maturePhi = Math.exp(-LN2 / (lerp(p[4], p[5], 1) * steps));
                jumpChance = 0;
                noiseScale = 0;
                centerPhi = Math.exp(-LN2 / (p[9] * steps));
            }
            centerNoise = .5 * Math.sqrt(1 - centerPhi * centerPhi);
        }
    }

    private void startPhase(long day, RandomGenerator rng) {
        boolean range = baseline.length == 0;
        // Draw a log-normal phase length and a new phase target.
        double center = range ? p[3] : p[8];
        // Log-normal phase length with median p[3] or p[8] days. Oscillator phases round up to at
        // least 1 day, and trend phases round to at least 3.
        double jitter = Math.exp(Math.log(center) + (range ? .55 : .80) * rng.nextGaussian());
        long duration = range
            ? Math.max(1, (long) Math.ceil(jitter))
            : Math.max(3, Math.round(jitter));
        phaseUntil = day + duration;
        // tanh keeps the target in (-1, 1). With a 20% or 18% chance the phase is quiet and shrunk
        // to 10% or 15%. Oscillator targets are then scaled by p[4], the bound that load checks.
        phaseTarget = Math.tanh(rng.nextGaussian());
        if (rng.nextDouble() < (range ? .20 : .18))
            phaseTarget *= range ? .10 : .15;
        if (range) phaseTarget *= p[4];
        phaseVol = uniform(rng, range ? .5 : .65, range ? 1.5 : 1.4);
    }

    private void oscillate(RandomGenerator rng) {
        double theta = rates.centerPhi * latentCenter
            + rates.centerNoise * rng.nextGaussian();
        double nextCenter = initialLog + CENTER_BOUND * Math.tanh(theta);
        double raw = rates.phi * deviation
            + (1 - rates.phi) * phaseTarget
            + rates.noiseScale * phaseVol * rng.nextGaussian();
        if (rng.nextDouble() < rates.jumpChance) raw += p[6] * rng.nextGaussian();
        // p[10] rescales the deviation, and offset squashes it into the open band of plus or minus
        // p[9].
        double nextDev = offset(raw * p[10], p[9]);
        double target = nextCenter + nextDev;
        // Move toward the target, bounded by the step and daily limits.
        double fraction = advanceFraction(current, target, dayOpen, p[7], p[8]);
        // current and center move by the same fraction, so their gap mixes the old gap with
        // nextDev and stays inside p[9].
        current += fraction * (target - current);
        center += fraction * (nextCenter - center);
        // The stored deviation and latent center are inverted from where the price actually ended,
        // so a capped move does not let them run ahead, and load's consistency check holds.
        deviation = inverse(current - center, p[9]) / p[10];
        latentCenter = inverse(center - initialLog, CENTER_BOUND) / CENTER_BOUND;
    }

    private void trend(long day, int step, RandomGenerator rng) {
        int duration = (int) p[0];
        double age = (day + (double) step / rates.steps) / duration;
        double phase = Math.min(1, Math.max(0, (age - .8) / .2));
        // Smoothstep: 0 until 80% of the trend, then easing to 1 at its end, blending young
        // parameters into mature ones.
        phase = phase * phase * (3 - 2 * phase);
        double amp = lerp(p[6], p[7], phase);
        double sigma = lerp(p[2], p[3], phase);
        double shapeLife = lerp(p[4], p[5], phase);
        double phi = phase == 0 ? rates.phi : phase == 1 ? rates.maturePhi
            : Math.exp(-LN2 / (shapeLife * rates.steps));
        // Interpolates the baseline within the day by slot; after the last day the shape holds at
        // the final target.
        double shape = day < duration
            ? lerp(baseline[(int) day], baseline[(int) day + 1], (double) step / rates.steps)
            : baseline[duration];
        latentCenter = rates.centerPhi * latentCenter
            + rates.centerNoise * rng.nextGaussian();
        center = initialLog + shape + lerp(YOUNG_CENTER_BOUND, MATURE_CENTER_BOUND, phase)
            * Math.tanh(latentCenter);
        double raw = phi * deviation + (1 - phi) * amp * phaseTarget;
        // Dividing by sqrt(steps) keeps the noise summed over a day near sigma * phaseVol for any
        // quote count.
        raw += sigma * phaseVol / rates.sqrtSteps * rng.nextGaussian();
        double target = center + raw;
        current += advanceFraction(current, target, dayOpen, TREND_STEP_LIMIT, TREND_DAY_LIMIT)
            * (target - current);
        deviation = current - center;
    }

    /**
     * Returns the share of target - current to move this slot. tanh first soft-caps the step at
     * stepLimit, then room * (1 - exp(-step / room)) eases it against the room left before dayOpen
     * plus or minus dayLimit. That move is below both step and room, so the fraction stays under
     * 1. E.g. stepLimit 0.01193 and delta 0.01 give a step of 0.00817; with room 0.05 the move is
     * 0.00754, a fraction of 0.754.
     */
    static double advanceFraction(double current, double target, double dayOpen,
                                  double stepLimit, double dayLimit) {
        double delta = target - current;
        if (delta == 0) return 1;
        double step = stepLimit * Math.tanh(delta / stepLimit);
        double room = step > 0 ? dayOpen + dayLimit - current
            : current - (dayOpen - dayLimit);
        // No room means current is at or past the daily limit in the step's direction, so the
        // price holds; moves back toward dayOpen still have room.
        if (room <= 0 || step == 0) return 0;
        // Approach the remaining daily room smoothly instead of clipping at it.
        return -room * Math.expm1(-Math.abs(step) / room) / Math.abs(delta);
    }

    private static double offset(double x, double limit) {
        return limit * Math.tanh(x / limit);
    }

    /**
     * Inverse of offset. It throws on a value on or past the open band, which offset cannot
     * produce, so step and load fail instead of storing an infinite state.
     */
    private static double inverse(double value, double limit) {
        double scaled = value / limit;
        if (!Double.isFinite(scaled) || Math.abs(scaled) >= 1)
            throw new IllegalStateException("Stock state reached open boundary");
        // Inverse of offset: limit * atanh(value / limit).
        return limit * .5 * Math.log1p(2 * scaled / (1 - scaled));
    }

    private static double uniform(RandomGenerator r, double lo, double hi) { return lo + r.nextDouble() * (hi - lo); }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("profile", profile.ordinal());
        tag.m_128347_("initial", initial);
        tag.m_128365_("parameters", doubles(p));
        tag.m_128365_("baseline", doubles(baseline));
        tag.m_128347_("current", current);
        tag.m_128347_("center", center);
        tag.m_128347_("latent", latentCenter);
        tag.m_128347_("deviation", deviation);
        tag.m_128347_("dayOpen", dayOpen);
        tag.m_128347_("phaseTarget", phaseTarget);
        tag.m_128347_("phaseVol", phaseVol);
        tag.m_128356_("phaseUntil", phaseUntil);
        return tag;
    }

    static StockProcess load(CompoundTag tag) {
        // Every check runs before the process is returned, so a bad entry throws
        // IllegalArgumentException rather than yielding a partly loaded process.
        if (!tag.m_128425_("profile", 3))
            throw new IllegalArgumentException("Missing profile");
        int storedProfile = tag.m_128451_("profile");
        if (storedProfile < 0 || storedProfile >= Profile.values().length)
            throw new IllegalArgumentException("Invalid profile");
        Profile profile = Profile.values()[storedProfile];

        double initial = tag.m_128459_("initial");
        if (!Double.isFinite(initial)
                || initial < 50000.0
                || initial > 500000.0)
            throw new IllegalArgumentException("Invalid initial price");
        boolean range = profile.ordinal() < 2;
        double[] p = readDoubles(tag, "parameters", range ? 11 : 10, 11);
        // p is validated first because the expected baseline length, p[0] + 1, comes from it.
        validateParameters(profile, p);
        double[] baseline = readDoubles(
            tag,
            "baseline",
            range ? 0 : (int) p[0] + 1,
            1801
        );
        // A trend baseline must start at 0, end within 1e-12 of plus or minus ln(p[1]), and move
        // strictly in the trend's direction each day, matching what create builds.
        if (baseline.length > 0) {
            double sign = profile == Profile.GROWTH ? 1 : -1;
            if (baseline[0] != 0 || Math.abs(
                baseline[baseline.length - 1] - sign * Math.log(p[1])) > 1e-12)
                throw new IllegalArgumentException("Invalid finite trend endpoints");
            for (int day = 1; day < baseline.length; day++)
                if (sign * (baseline[day] - baseline[day - 1]) <= 0)
                    throw new IllegalArgumentException("Invalid finite trend clock");
        }
        StockProcess process = new StockProcess(profile, initial, p, baseline);
        process.current = finite(tag, "current");
        process.center = finite(tag, "center");
        process.latentCenter = finite(tag, "latent");
        process.deviation = finite(tag, "deviation");
        process.dayOpen = finite(tag, "dayOpen");
        process.phaseTarget = finite(tag, "phaseTarget");
        process.phaseVol = finite(tag, "phaseVol");
        if (!tag.m_128425_("phaseUntil", 4))
            throw new IllegalArgumentException("Missing phase clock");
        process.phaseUntil = tag.m_128454_("phaseUntil");
        // For trends p[8] is the phase length, not a daily limit, so the fixed trend limit
        // applies.
        double dayLimit = range ? p[8] : TREND_DAY_LIMIT;
        double tolerance = 1e-10;
        if (Math.abs(process.current - process.dayOpen) > dayLimit + tolerance
                || process.phaseUntil < -1
                || Math.abs(process.phaseTarget)
                    > (range ? p[4] : 1)
                || process.phaseVol < (range ? .5 : .65)
                || process.phaseVol > (range ? 1.5 : 1.4))
            throw new IllegalArgumentException("Invalid realized process state");
        if (range) {
            double shape = process.center - Math.log(initial);
            double wave = process.current - process.center;
            // Oscillator state must sit strictly inside its bands and agree, within tolerance,
            // with the tanh and offset mappings that oscillate uses.
            if (Math.abs(shape) >= CENTER_BOUND || Math.abs(wave) >= p[9]
                    || Math.abs(shape - CENTER_BOUND
                        * Math.tanh(process.latentCenter)) > tolerance
                    || Math.abs(wave - offset(process.deviation * p[10], p[9]))
                        > tolerance)
                throw new IllegalArgumentException("Inconsistent oscillator state");
        } else if (Math.abs(process.deviation
                - (process.current - process.center)) > tolerance)
            throw new IllegalArgumentException("Inconsistent finite trend state");
        process.quote(); // Reject a state whose price has no exact cent quote.
        return process;
    }

    /**
     * Bounds mirror the ranges create draws from. The last three oscillator entries have equal
     * minimum and maximum, so they must match exactly.
     */
    private static void validateParameters(Profile profile, double[] p) {
        if (profile.ordinal() < 2) {
            boolean high = profile == Profile.HIGH;
            double[] min = {
                high ? .110 : .040, 60, high ? 4 : 8, high ? 8 : 12,
                high ? .35 : .15, high ? .010 : .003, high ? .025 : .010,
                high ? .025 : .012, Math.log(high ? 1.25 : 1.15),
                Math.log(high ? 5 : 2), high ? .92 : 1
            };
            double[] max = {
                high ? .145 : .060, 160, high ? 9 : 18, high ? 24 : 35,
                high ? .75 : .40, high ? .030 : .010, high ? .065 : .025,
                high ? .035 : .018, min[8], min[9], min[10]
            };
            for (int i = 0; i < p.length; i++) checkRange(p[i], min[i], max[i]);
        } else {
            double[] min = {900, 8, .020, .009, 12, 6, .26, .025, 18, 40};
            double[] max = {
                1800, 20.0, .0225,
                .011, 22, 10, .40, .045, 40, 100
            };
            for (int i = 0; i < p.length; i++) checkRange(p[i], min[i], max[i]);
            // The duration must be whole because it sets the baseline length.
            if (p[0] != Math.rint(p[0]))
                throw new IllegalArgumentException("Fractional lifecycle duration");
        }
    }

    private static void checkRange(double value, double min, double max) {
        if (value < min || value > max)
            throw new IllegalArgumentException("Parameter outside saved schema contract");
    }

    private static double finite(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 6) || !Double.isFinite(tag.m_128459_(key)))
            throw new IllegalArgumentException("Missing or non-finite model state");
        return tag.m_128459_(key);
    }

    private static ListTag doubles(double[] values) {
        ListTag out = new ListTag();
        for (double value : values) out.add(DoubleTag.m_128500_(value));
        return out;
    }

    private static double[] readDoubles(
        CompoundTag tag, String key, int expected, int maximum
    ) {
        // An empty list skips the m_7264_ check, so an oscillator's empty baseline reads fine; any
        // size other than expected is rejected.
        if (!(tag.m_128423_(key) instanceof ListTag values)
                || !values.isEmpty() && values.m_7264_() != 6)
            throw new IllegalArgumentException("Missing or malformed model array");
        if (expected < 0 || expected > maximum || values.size() != expected)
            throw new IllegalArgumentException("Invalid model array size");
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.m_128772_(i);
            if (!Double.isFinite(out[i]))
                throw new IllegalArgumentException("Non-finite model array");
        }
        return out;
    }
}
