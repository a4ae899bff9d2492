/*
 * Holds one photo's analysis values and derives scores from them. The faces score is either given
 * directly or combined from several face probabilities. The overall score is a linear sharpness
 * peak times weight, standardized against a fixed mean and deviation.
 */
package app.curation;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis2 implements StoryScore {

    private float sharpness;
    private float weight;
    private float score;
    private Signature signature;

    public LocalPhotoAnalysis2(float sharpness, float weight, Signature signature, float score) {
        this.sharpness = sharpness;
        this.weight = weight;
        this.signature = signature;
        this.score = score;
    }

    public LocalPhotoAnalysis2(float sharpness, float weight, Signature signature, float faces[]){
        this.sharpness = sharpness;
        this.weight = weight;
        this.signature = signature;
        this.score = combineScores(faces);
    }

    private float computeTotal() {
        // Example: sharpness 10 and weight 20 give a peak of 0.730 + 1.57 = 2.3, so the total is
        // 46.
        float peak =  0.730f + 0.157f * sharpness;
        return weight * peak;
    }

    @Override
    public float getSharpness() {
        return sharpness;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public float getFacesScore() {
        return score;
    }

    @Override
    public float getScore(){
        // A total of 46 scores (46 - 15.829) / 9.119 ≈ 3.31. A total equal to the mean scores 0.
        return normalizeSharpness(computeTotal());
    }

    @Override
    public String toString() {
        return "LocalPhotoAnalysis [sharpness=" + sharpness + ", total=" + sharpness * weight + "]";
    }

    // Probability that at least one of the scores applies; 0 when there are none
    private float combineScores(float[] scores) {
        float total = 1.f;
        if (scores != null) {
            for(float num : scores) {
                // Example: face scores {0.5, 0.2} leave total = 0.5 * 0.8 = 0.4, so the result is
                // 0.6.
                total *= 1.f - num;
            }
        }
        return 1.f - total;
    }

    // Normalizes a value against a fixed mean and standard deviation
    private float normalizeSharpness(float val){
        float mean = 15.829f;
        float std = 9.119f;
        return (val - mean) / std;

    }

}
