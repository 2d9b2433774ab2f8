/*
 * One call per detected step, carrying no value.
 */
package com.dralato.bgdevice;

/**
 * Told by StepFilter of each step it detects.
 */
public interface IStepCallback
{
	void didStep();
}
