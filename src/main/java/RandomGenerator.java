/**
 * Derives integers from this instance's seed and a static call counter shared by every instance,
 * reducing each into the min-to-max span; setSeed changes only this instance's seed.
 */
public final class RandomGenerator {

    public static long counter = 0;

    static long min = 0;

    static long max = 1000000000;

    long seed = System.currentTimeMillis();

    public final int next() {
        counter++;
        // The long product can wrap on overflow; shifting drops its low four bits before the cast
        // keeps only the low 32 bits.
        int temp = (int) ((seed * 12345 * counter + 13) >> 4);
        temp = Math.abs(temp);
        return (int) (min + temp % (max - min));
    }

    public final void setSeed(long seed) {
        this.seed = seed;
    }
}
