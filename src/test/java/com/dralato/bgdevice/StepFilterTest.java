/*
 * Feeds StepFilter accelerometer samples through addAccel, one per frame. Through IStepCallback it
 * records the frame at which each step is reported. walk() draws samples at 20 a second, so 200
 * frames make 10 s. The tests check the count and spacing of steps and the dominant axis, read
 * through the private mDomAxis field. They also check the 0 to 3 intensity level, with steps given
 * directly through addStepTick as well.
 */
package com.dralato.bgdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class StepFilterTest
{
	private final List<Integer> steps = new ArrayList<Integer>();
	/**
	 * This field is shared with the callback, so the loops count in it and each step is recorded
	 * with the frame being fed.
	 */
	private int frame = 0;

	private StepFilter filter()
	{
		StepFilter filter = new StepFilter();
		filter.setStepCallback(new IStepCallback()
		{
			public void didStep()
			{
				steps.add(frame);
			}
		});
		return filter;
	}

	/** One sample of walking: 1.5 strides a second on the y axis; x follows at ratioOfX. */
	private static void walk(StepFilter filter, int frame, float ratioOfX)
	{
		// At 20 frames a second, 1.5 strides a second makes one swing of amplitude 12 every 13.3
		// frames, crossing zero twice.
		float swing = 12f * (float)Math.sin(2 * Math.PI * 1.5 * frame / 20);
		filter.addAccel(ratioOfX * swing, swing, 0);
	}

	@Test
	public void walkingGivesStepsAndIntensityStillInputNone()
	{
		StepFilter still = filter();
		for (frame = 0; frame < 100; frame++)
		{
			still.addAccel(0, 9.8f, 0);
		}
		assertEquals(0, steps.size());
		assertEquals(0, still.getIntensity());

		StepFilter walking = filter();
		List<Integer> intensities = new ArrayList<Integer>();
		for (frame = 0; frame < 200; frame++)
		{
			walk(walking, frame, 0);
			intensities.add(walking.getIntensity());
		}
		// 10 s at 1.5 strides gives 15 swings and 30 zero crossings. Anything from 20 to 30 steps
		// is accepted.
		assertTrue("steps: " + steps, steps.size() >= 20 && steps.size() <= 30);
		// Two seconds in, the level is still 0.
		assertEquals(0, (int)intensities.get(39));
		assertEquals(3, walking.getIntensity());
	}

	@Test
	public void dominantAxisChangesOnlyWhenHalfAgainBigger()
	{
		StepFilter filter = filter();
		// y swings 1/0.8 = 1.25 times as much as x: x stays dominant.
		for (frame = 0; frame < 60; frame++)
		{
			walk(filter, frame, 0.8f);
		}
		// mDomAxis reads 1 while x leads and 2 once y has taken over.
		assertEquals(1, (int)ReflectionHelpers.getField(filter, "mDomAxis"));
		// 1/0.6 = 1.67 times as much: y takes over.
		for (; frame < 120; frame++)
		{
			walk(filter, frame, 0.6f);
		}
		assertEquals(2, (int)ReflectionHelpers.getField(filter, "mDomAxis"));
	}

	@Test
	public void noSecondStepWithinFramesBetweenSteps()
	{
		StepFilter filter = filter();
		// Crosses zero every 2 frames.
		for (frame = 0; frame < 60; frame++)
		{
			// A square wave of ±20 on x, with a period of 4 frames.
			filter.addAccel(frame % 4 < 2 ? 20 : -20, 0, 0);
		}
		assertTrue(steps.size() > 5);
		for (int i = 1; i < steps.size(); i++)
		{
			// Steps are at least 6 frames apart, even though crossings come every 2.
			assertTrue("steps: " + steps, steps.get(i) - steps.get(i - 1) >= 6);
		}
	}

	@Test
	public void intensityRisesAndFallsWithHysteresis()
	{
		StepFilter filter = filter();
		for (int i = 0; i < 40; i++)
		{
			filter.addAccel(0, 0, 0);
		}
		StringBuilder levels = new StringBuilder();
		// A step each frame: the smoothed level goes 0.5, 0.75, 1.375, 2.19, 2.59.
		for (int i = 0; i < 5; i++)
		{
			filter.addStepTick(true);
			filter.addAccel(0, 0, 0);
			levels.append(filter.getIntensity());
		}
		// Reading the levels off: 0.5 gives 0, 0.75 gives 1, 1.375 and 2.19 give 2, and 2.59 gives
		// 3.
		assertEquals("01223", levels.toString());
		levels.setLength(0);
		// The steps leave the 2 s window one by one; a level falls only below 0.2/0.8/1.8.
		for (int i = 0; i < 45; i++)
		{
			filter.addAccel(0, 0, 0);
			levels.append(filter.getIntensity());
		}
		// Level 3 holds for 34 samples, then 2 for 4, then 1 for 2, and 0 from then on.
		assertEquals("333333333333333333333333333333333322221100000", levels.toString());
		levels.setLength(0);
		// One step in the window: the smoothed level nears 1 from below and stays at level 1.
		filter.addStepTick(true);
		for (int i = 0; i < 4; i++)
		{
			filter.addAccel(0, 0, 0);
			levels.append(filter.getIntensity());
		}
		assertEquals("0111", levels.toString());
	}
}
