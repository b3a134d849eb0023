/*
 * Header fields shared by packet classes; -1 means not yet set.
 */
package unnamed;

abstract class PacketBase
{
    protected short position = -1;
    public short state = -1;
    public short flat = -1;
}
