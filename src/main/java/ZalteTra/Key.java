package ZalteTra;

/**
 * Used to access the input/output data parameters in DataAccess
 */
public enum Key{
   	IN_TRAINING("INPUT_TRAINING")     // data for training
	,IN_ANALYSIS("IN_ANALYSIS")       // data for analysis
	,GT_DIR("LABEL_DIR")              // train data for classifier training
	,CLASSIFIER_NAME("CLASSIFIER_NAME") // filename for the selected classifier
	,OLD_CLASSIFIER_NAME("OLD_CLASSIFIER_NAME")      // classifier to read
	,OUTPUT("OUTPUT_DIR");            // results output dir
	
	private final String text;
	/**
	 * toString gives this text, not the constant name, so GT_DIR prints as LABEL_DIR and OUTPUT
	 * prints as OUTPUT_DIR.
	 */
	Key(String text) { this.text = text; }
	@Override
	public String toString() { return text;	}
}
