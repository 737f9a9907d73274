package ZalteTra;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/**
 * Plugins > ZalteTra: loads the camera calibration and opens the dialog.
 */
public class ZalteTraPlugin implements PlugIn {

	@Override
	public void run(String arg) {
		ImageParameters camera = new ImageParametersFromFile(Parameters.imageParameters);
		Parameters.optMagnif = camera.getMagnif();
		Parameters.dXpixNorm = camera.getXpixNorm();
		Parameters.thrDiam = camera.getThrDiam();
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
	}
}
