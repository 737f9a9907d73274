/*
 * Lists the two operating modes, analysis and training, as enum constants.
 */
package ZalteTra;

public enum RunningMode {
	ANALYSIS, TRAINING
}
