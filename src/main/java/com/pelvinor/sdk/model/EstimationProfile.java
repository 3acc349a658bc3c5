/*
 * Maps a single reading onto a score through power curves of the form g * r^b + (1 - g), where r
 * is the reading divided by the reference value tx. The two preset profiles pass 13 numbers to the
 * private constructor, which checks each curve coefficient against its range and puts in a default
 * when it falls outside. estimatedDistance compares two decision curves against two offsets to
 * choose one of three conclusion curves.
 */
package com.pelvinor.sdk.model;

import java.util.Arrays;

public class EstimationProfile {
    public static EstimationProfile strongProfile = new EstimationProfile(1, 7.931, 0.3753, 11.610, 0.8226, 6.525,
        0.8443, 8.052, 1, 7.996, 5, 2.5, -66);
    public static EstimationProfile defaultProfile = new EstimationProfile(1, 10.42, 1, 8.486, 0.7191, 5.917, 1, 7.765,
        1, 9.812, 6, 3, -74);

    private final double[] decisionGamma = new double[2];
    private final double[] decisionBeta = new double[2];
    private final double[] conclusionGamma = new double[3];
    private final double[] conclusionBeta = new double[3];
    private final double[] offset = new double[2];

    private final double tx;

    private final double defaultGamma = 0.011;
    private final double defaultBeta = 11;
    private final double defaultOffset = 0.0;
    private final double defaultTx = -99;

    /**
     * Parameters come in (gamma, beta) pairs: indices 0–3 are the two decision pairs, 4–9 the
     * three conclusion pairs, 10–11 the offsets and 12 is tx. A null list, or one whose length is
     * not 13, gives every array its default and sets tx to -99.
     */
    private EstimationProfile(double... params) {
        if (params == null || params.length != 13) {
            Arrays.fill(decisionGamma, defaultGamma);
            Arrays.fill(decisionBeta, defaultBeta);
            Arrays.fill(conclusionGamma, defaultGamma);
            Arrays.fill(conclusionBeta, defaultBeta);
            Arrays.fill(offset, defaultOffset);
            tx = defaultTx;
            return;
        }

        // A gamma outside [0, 1] becomes 0.011 and a beta outside [1, 15) becomes 11, while
        // offsets and tx are taken unchecked.
        for (int i = 0; i < this.decisionGamma.length; i++) {
            if (params[i * 2] < 0 || params[i * 2] > 1) {
                this.decisionGamma[i] = defaultGamma;
            } else {
                this.decisionGamma[i] = params[i * 2];
            }
        }

        for (int i = 0; i < this.decisionBeta.length; i++) {
            if (params[i * 2 + 1] < 1 || params[i * 2 + 1] >= 15) {
                this.decisionBeta[i] = defaultBeta;
            } else {
                this.decisionBeta[i] = params[i * 2 + 1];
            }
        }

        for (int i = 0; i < this.conclusionGamma.length; i++) {
            if (params[i * 2 + 4] < 0 || params[i * 2 + 4] > 1) {
                this.conclusionGamma[i] = defaultGamma;
            } else {
                this.conclusionGamma[i] = params[i * 2 + 4];
            }
        }

        for (int i = 0; i < this.conclusionBeta.length; i++) {
            if (params[i * 2 + 5] < 1 || params[i * 2 + 5] >= 15) {
                this.conclusionBeta[i] = defaultBeta;
            } else {
                this.conclusionBeta[i] = params[i * 2 + 5];
            }
        }

        for (int i = 0; i < this.offset.length; i++) {
            this.offset[i] = params[i + 10];
        }
        tx = params[12];
    }

    public Double estimatedDistance(double value) {
        // With defaultProfile (tx -74), value -37 gives r 0.5 and returns 0.5^10, about 0.00098.
        // Value -74 gives r 1, so both decision curves equal 1, which is below offsets 6 and 3,
        // and the first conclusion curve returns 0.7191 + 0.2809 = 1. Value -148 gives r 2, so the
        // first decision curve is about 1370, not below 6, and the third curve returns about 899.
        double ratio = value / tx;
        if (ratio < 1) {
            return Math.pow(ratio, 10);
        } else if (this.decisionGamma[0] * Math.pow(ratio, this.decisionBeta[0]) + (1 - this.decisionGamma[0]) < offset[0]) {
            if (this.decisionGamma[1] * Math.pow(ratio, this.decisionBeta[1]) + (1 - this.decisionGamma[1]) < offset[1]) {
                return conclusionGamma[0] * Math.pow(ratio, conclusionBeta[0]) + (1 - conclusionGamma[0]);
            }
            return conclusionGamma[1] * Math.pow(ratio, conclusionBeta[1]) + (1 - conclusionGamma[1]);
        } else {
            return conclusionGamma[2] * Math.pow(ratio, conclusionBeta[2]) + (1 - conclusionGamma[2]);
        }
    }
}
