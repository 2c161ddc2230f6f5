package AlveZa;

class AnimStep
{
	short[] frameRect = null;  // the frame rectangle associated to a step
	byte frameDuration;        // duration of the current step
}
