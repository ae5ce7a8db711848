/**
 * Plain holder of parallel arrays with no behaviour of its own.
 */
public final class MapBuffer
{
	short[] values;
	short[][] rowsA;
	short[][] rowsB;
	short[] flags;
	short[][] rowsC;
	short[][] rowsD;
	short[][] rowsE;
	short[][] rowsF;
	byte[] bytes;
}
