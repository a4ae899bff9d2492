/*
 * Keeps a ring buffer of the latest samples and their running sum, so each add updates the mean
 * over the whole buffer in constant time.
 */
package app.curation;

public class MovingAverage {
    private float[] buffer;
    private int index;
    private int count;
    
    private float average;
    
    private float sum;
    
    public MovingAverage(int bufferSize) {
        buffer = new float[bufferSize];
        reset();
    }
    
    public boolean isFull() {
        return count >= buffer.length;
    }
    
    public float getAverage() {
        return average;
    }
    
    public void reset() {
        count = 0;
        index = 0;
        average = 0;
        sum = 0;
    }
    
    private void fill(float value) {
        for (int i = 0; i<buffer.length; i++) {
            buffer[i] = value;
        }
        sum = value * buffer.length;
        
        average = value;
    }
    
    public void add(float value) {
        
        // The first sample after construction or reset fills every slot, so the mean starts at
        // that value instead of near zero. For example, with size 4, add(8) gives 8, then add(4)
        // gives (32-8+4)/4 = 7.
        if (count == 0) {
            fill(value);
        }
        
        count++;
        
        // The value being overwritten is subtracted and the new one added, so the sum always
        // covers exactly buffer.length slots.
        sum = sum - buffer[index];
        sum = sum + value;
        average = sum / buffer.length;
        
        buffer[index] = value;
        index = nextIndex(index);
    }
    
    private int nextIndex(int i) {
        int n = i + 1;
        
        return n >= buffer.length ? 0 : n;
    }
}
