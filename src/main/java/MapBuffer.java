/**
 * Animation record (MovingObject.anim): sprite parts, frames, sequences and hit boxes, filled by Frame.
 */
public final class MapBuffer
{
	short[] partData;
	short[][] frameParts;
	short[][] sequences;
	short[] sequenceLengths;
	short[][] boxesLeft;
	short[][] boxesRight;
	short[][] altBoxesLeft;
	short[][] altBoxesRight;
	byte[] imageIds;
}
