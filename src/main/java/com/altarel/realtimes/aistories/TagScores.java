/*
 * Holds the important score and the sum of important and optional scores, which matches checks.
 */
package com.altarel.realtimes.aistories;

public class TagScores {
    public float importantScore;
    public float totalScore;

    public TagScores(float importantScore, float optionalScore) {
        this.importantScore = importantScore;
        this.totalScore = importantScore + optionalScore;
    }
}
