package unnamed;

abstract class PacketBase
{
    protected short writeIndex = -1;
    public short state = -1;
    public short flat = -1;
}
