/*
 * Carries one public int array and has no behaviour of its own.
 */
package unnamed;

public final class IndexBuffer
{
    public int[] data;
}
