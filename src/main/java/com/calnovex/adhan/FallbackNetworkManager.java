/*
 * Keeps one static set of up to fifteen fallback network objects and one shared fallback index for
 * the whole process. Activity lifecycle events arrive through notifyStart, notifyResume and
 * notifyStop, each forwarding the call to every network field that is non-null, first through
 * fifteenth. As a FallbackNetworkListener it is asked for the next network when handed an old ad
 * view: getNextFallbackNetwork advances the index, looks for a candidate up to maxFallbackIndex,
 * and if one is found links it back to this listener and swaps it into the old view's place. reset
 * rewinds the index to 0.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.view.View;

public final class FallbackNetworkManager implements FallbackNetworkListener {
    /**
     * Shared by every instance and every activity because it is static; reset sets it to 0 and
     * each getNextFallbackNetwork call with a view adds one. The loop does not write it back, so a
     * call that finds nothing still leaves it one higher.
     */
    private static int currentFallbackIndex;
    /**
     * A compile-time constant false, so the seventhNetwork branch in getNextFallbackNetwork is not
     * entered and maxFallbackIndex is computed from 0.
     */
    private static final boolean disabled = false;
    private static FirstFallbackNetwork firstNetwork;
    private static NoOpFallbackNetworkTwo fourteenthNetwork;
    private static FifteenthFallbackNetwork fifteenthNetwork;
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    private static int slotH = -1;
    private static int slotI = 0;
    private static ThirdFallbackNetwork thirdNetwork;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX2 = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotUpperA = -1;
    private static int slotUpperB = -1;
    private static int slotUpperC = -1;
    private static int slotUpperD = -1;
    private static int slotUpperE = -1;
    private static int slotUpperF = -1;
    private static boolean flagG = false;
    /**
     * Evaluates to 9 with disabled false, since Math.max(0, 9) is 9; with disabled true it would
     * be Math.max(1, 9), still 9, so the bound does not depend on the flag.
     */
    private static final int maxFallbackIndex = Math.max(disabled ? 1 : 0, 9);
    private static final boolean loggingEnabled = false;
    /**
     * The only network this class creates itself, lazily, inside getNextFallbackNetwork; the other
     * fourteen fields are only read here.
     */
    private static LeadBoltNetwork seventhNetwork;
    private static EighthFallbackNetwork eighthNetwork;
    private static NoOpFallbackNetworkFour ninthNetwork;
    private static TenthFallbackNetwork tenthNetwork;
    private static NoOpFallbackNetworkFive eleventhNetwork;
    private static TwelfthFallbackNetwork twelfthNetwork;
    private static NoOpFallbackNetworkThree thirteenthNetwork;
    private static SecondFallbackNetwork secondNetwork;
    private static FourthFallbackNetwork fourthNetwork;
    private static NoOpFallbackNetworkOne fifthNetwork;
    private static SixthFallbackNetwork sixthNetwork;

    /**
     * Forwards an activity start to every network object that exists, in the fixed order first
     * through fifteenth; null fields are skipped. No exception is caught, so one network throwing
     * stops delivery to the ones after it.
     */
    static void notifyStart(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onActivityStart(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onActivityStart(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onActivityStart(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onActivityStart(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onActivityStart(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onActivityStart(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onActivityStart(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onActivityStart(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onActivityStart(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onActivityStart(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onActivityStart(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onActivityStart(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onActivityStart(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onActivityStart(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onActivityStart(activity);
        }
    }

    static void checkNetworksPresent() {
        if (firstNetwork != null) {
            FirstFallbackNetwork network = firstNetwork;
        }
        if (secondNetwork != null) {
            SecondFallbackNetwork network = secondNetwork;
        }
        if (thirdNetwork != null) {
            ThirdFallbackNetwork network = thirdNetwork;
        }
        if (fourthNetwork != null) {
            FourthFallbackNetwork network = fourthNetwork;
        }
        if (fifthNetwork != null) {
            NoOpFallbackNetworkOne network = fifthNetwork;
        }
        if (sixthNetwork != null) {
            SixthFallbackNetwork network = sixthNetwork;
        }
        if (seventhNetwork != null) {
            LeadBoltNetwork network = seventhNetwork;
        }
        if (eighthNetwork != null) {
            EighthFallbackNetwork network = eighthNetwork;
        }
        if (ninthNetwork != null) {
            NoOpFallbackNetworkFour network = ninthNetwork;
        }
        if (tenthNetwork != null) {
            TenthFallbackNetwork network = tenthNetwork;
        }
        if (eleventhNetwork != null) {
            NoOpFallbackNetworkFive network = eleventhNetwork;
        }
        if (twelfthNetwork != null) {
            TwelfthFallbackNetwork network = twelfthNetwork;
        }
        if (thirteenthNetwork != null) {
            NoOpFallbackNetworkThree network = thirteenthNetwork;
        }
        if (fourteenthNetwork != null) {
            NoOpFallbackNetworkTwo network = fourteenthNetwork;
        }
        if (fifteenthNetwork != null) {
            FifteenthFallbackNetwork network = fifteenthNetwork;
        }
    }

    /**
     * Same fan-out, order and null skipping as notifyStart, for the resume event. The three notify
     * methods each list the fields by hand, so a network added to one must be added to all three
     * to see every lifecycle event.
     */
    static void notifyResume(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onActivityResume(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onActivityResume(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onActivityResume(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onActivityResume(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onActivityResume(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onActivityResume(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onActivityResume(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onActivityResume(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onActivityResume(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onActivityResume(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onActivityResume(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onActivityResume(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onActivityResume(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onActivityResume(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onActivityResume(activity);
        }
    }

    static void checkNetworksLoaded() {
        if (firstNetwork != null) {
            FirstFallbackNetwork network = firstNetwork;
        }
        if (secondNetwork != null) {
            SecondFallbackNetwork network = secondNetwork;
        }
        if (thirdNetwork != null) {
            ThirdFallbackNetwork network = thirdNetwork;
        }
        if (fourthNetwork != null) {
            FourthFallbackNetwork network = fourthNetwork;
        }
        if (fifthNetwork != null) {
            NoOpFallbackNetworkOne network = fifthNetwork;
        }
        if (sixthNetwork != null) {
            SixthFallbackNetwork network = sixthNetwork;
        }
        if (seventhNetwork != null) {
            LeadBoltNetwork network = seventhNetwork;
        }
        if (eighthNetwork != null) {
            EighthFallbackNetwork network = eighthNetwork;
        }
        if (ninthNetwork != null) {
            NoOpFallbackNetworkFour network = ninthNetwork;
        }
        if (tenthNetwork != null) {
            TenthFallbackNetwork network = tenthNetwork;
        }
        if (eleventhNetwork != null) {
            NoOpFallbackNetworkFive network = eleventhNetwork;
        }
        if (twelfthNetwork != null) {
            TwelfthFallbackNetwork network = twelfthNetwork;
        }
        if (thirteenthNetwork != null) {
            NoOpFallbackNetworkThree network = thirteenthNetwork;
        }
        if (fourteenthNetwork != null) {
            NoOpFallbackNetworkTwo network = fourteenthNetwork;
        }
        if (fifteenthNetwork != null) {
            FifteenthFallbackNetwork network = fifteenthNetwork;
        }
    }

    static void doNothing() {
    }

    /**
     * Stop fan-out in the same first-to-fifteenth order; nothing here releases or nulls the
     * networks, so they stay set for the next start.
     */
    static void notifyStop(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onActivityStop(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onActivityStop(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onActivityStop(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onActivityStop(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onActivityStop(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onActivityStop(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onActivityStop(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onActivityStop(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onActivityStop(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onActivityStop(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onActivityStop(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onActivityStop(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onActivityStop(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onActivityStop(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onActivityStop(activity);
        }
    }

    @Override
    public final void reset() {
        // Rewinds the static index for every activity, so the next getNextFallbackNetwork call
        // searches from 1 again.
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View oldView) {
        // A null oldView does nothing, not even advancing the index.
        if (oldView != null) {
            // Trace: after reset the index is 0, so this makes both i and the index 1, and the
            // loop then checks i from 1 to 9.
            int i = currentFallbackIndex + 1;
            currentFallbackIndex = i;
            // null means no candidate was found; everything after the loop keys off it.
            FallbackNetwork fallback = null;
            // Only LeadBolt can be chosen, and only for index -1 when the flag is set
            for (; i <= maxFallbackIndex; i++) {
                // With disabled false this test fails for every i, so the loop only counts up to
                // maxFallbackIndex and fallback stays null; once the index passes 9 the loop body
                // does not run at all.
                if (disabled && i == -1) {
                    // Only in this branch is the index moved to the matching i, so the next call
                    // would resume after it.
                    currentFallbackIndex = i;
                    // The seventhNetwork object is created on first use and reused afterwards
                    // through the static field.
                    if (seventhNetwork == null) {
                        seventhNetwork = new LeadBoltNetwork();
                    }
                    fallback = seventhNetwork;
                    break;
                }
            }
            if (fallback != null) {
                // The chosen network is told to report back to this manager and is marked as a
                // fallback before it is placed.
                fallback.fallbackListener = this;
                fallback.usedAsFallback = true;
            }
            // Listener wiring happens before replacement, so the network is already linked to this
            // manager when attachTo runs.
            if (fallback != null) {
                // The old view is swapped for a container chosen by the network's priority; a null
                // container means nothing is attached and the network stays unplaced.
                View container = AdViewReplacer.replace(oldView, fallback.getPriority());
                if (container != null) {
                    fallback.attachTo(activity, container);
                }
            }
        }
    }
}
