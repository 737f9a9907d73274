package ZalteTra;

import static java.lang.Math.PI;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * Evaluation of  Major axis array (a) 
 * Minor axis array (b)
 * from filtered ResultsTable of ImageJ particle analyser. See fields list below.
 */
public class LIParamsEval {
	/**
	 * 150 / 2 is integer division but exact: 4/3·π·75³ ≈ 1,767,146 µm³.
	 */
	double volumeSph150 = 4f / 3 * Math.pow(150 / 2, 3) * PI; // Volume of an islet with the equivalent diameter of  150 µm (!!! d , not r);
	double[] areaEllip 
	,lAvg 
	,volumeEllip 
	,volumeEllip_uL 
	,aScale 
	,bScale 
	,areaMikro 
	,eqRadius 
	,eqDiameter 	// equivalent diameter 
	,volumeSph 
	,volumeSph_uL 
	,ieqPerRangeEll 
	,ieqPerRangeSph
	;

    /**
     * Particle counts per 50 µm bin from RicordiHistogram, 15 bins each.
     */
    public int[] hDiam, hLAvg;
	double sumVolumeEll, sumVolumeSph
	, sumAreaPixel // sum of area in square pixels
	, sumAreaEll // sum of area of ellipsoid
	;
	double totIEQEll; // Total number of IEQ
	
	//@TODO коэфффициент разрядки на образце in vitro (avr 10)
	//@TODO dXpixNorm
	
	public LIParamsEval(ResultsTable rt, float dXpixNorm, float optMagnif){
		paramsEval(rt, dXpixNorm, optMagnif);
	}
	public LIParamsEval(ImagePlus img, float thrDiam, float dXpixNorm, float optMagnif){
		ParticleFilter pf = new ParticleFilter(thrDiam, dXpixNorm, optMagnif);
		ResultsTable rt = pf.filterParticles(img);
		paramsEval(rt, dXpixNorm, optMagnif); 
	}
	/**
	 * @return the column of that heading, empty when the table has no rows (and so no columns)
	 */
	private static float[] getColumn(ResultsTable rt, String heading) {
		return rt.size() > 0 ? rt.getColumn(rt.getColumnIndex(heading)) : new float[0];
	}
	/**
	 * Evaluates the particle parameters from the results table
	 * @param rt particle analyser results
	 */
	private void paramsEval(ResultsTable rt, float dXpixNorm, float optMagnif) {
		float aVec[] = getColumn(rt, "Major"); // Major axis
		float bVec[] = getColumn(rt, "Minor"); // Minor axis
		float ang[] = getColumn(rt, "Angle");
		float area[] = getColumn(rt, "Area");

		// Area of one pixel, (dXpixNorm/optMagnif)²; dXpixNorm 2 and optMagnif 4 give 0.25.
		double sPixNorm = Math.pow(dXpixNorm/optMagnif, 2);
		
		// Init arrays
		int l = area.length; 
		// Every array has one entry per table row, so the Major, Minor and Area columns must have
		// the same length.
		areaEllip = new double[l];
		volumeEllip = new double[l];
		volumeEllip_uL = new double[l];			
		lAvg = new  double[l];
		aScale = new  double[l];
		bScale = new  double[l];
		areaMikro = new  double[l];
		eqRadius = new  double[l];
		eqDiameter = new  double[l];
		volumeSph = new  double[l];
		volumeSph_uL = new  double[l];
		// Cycle:
		for (int i = 0; i < area.length; i++) {
			double a = aVec[i];
			double b = bVec[i];
			// a/2 and b/2 are the half axes, so the ellipse area is πab/4 in pixels before scaling
			// to µm².
			areaEllip[i] = a / 2 * (b / 2) * PI * sPixNorm;

			lAvg[i] = dXpixNorm * (a + b) / 2; // 2D average size of thei-th particle

			volumeEllip[i] = 4f / 3 * Math.pow(dXpixNorm, 3) * (a / 2) * (b / 2) * (b / 2) * PI; //@TODO dXpixNorm must be the image magnification!!!!
			// Dividing µm by 1000 gives mm, and 1 mm³ equals 1 µL.
			volumeEllip_uL[i] = 4f / 3 * Math.pow(dXpixNorm / 1000f, 3) * (a / 2) * (b / 2) * (b / 2) * PI;			

			aScale[i] = a * dXpixNorm; // в микронах
			bScale[i] = b * dXpixNorm; // в микронах

			areaMikro[i] = area[i] * sPixNorm; // площадь в микронах
			
			// Radius of the circle whose area equals the particle area.
			eqRadius[i] = sqrt(areaMikro[i]/PI); // радиус в микронах, эквивалентный площади
			eqDiameter[i] = 2*eqRadius[i]; // диаметр в микронах, эквивалентный площади

			volumeSph[i] = 4f/3*PI*pow(eqRadius[i],3);
			volumeSph_uL[i] = 4f/3*PI*pow(eqRadius[i]/1000,3);

		}
		
		// The volume sums are in µL; the two area sums are in µm².
		sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum();
		sumVolumeSph = DoubleStream.of(volumeSph_uL).sum();
		sumAreaPixel = DoubleStream.of(areaMikro).sum();
		sumAreaEll = DoubleStream.of(areaEllip).sum();
		
		RicordiHistogram h = new RicordiHistogram();
		hDiam = h.getHistogram(eqDiameter);
		hLAvg = h.getHistogram(lAvg);
	}
	
	/**
	 * Needs hDiam and hLAvg from the constructor. Factor i belongs to histogram bin i, so this
	 * table must have as many entries as there are bins (15).
	 */
	public void evaluateIEQ(){
		double ieqConvFact[] = { 
			   0,     //0
			   0.167, //50
			   0.648, //100
			   1.685, //150
			   3.5,   //200
			   6.315, //250
			   10.352,//300
			   15.833,//350
			   23,    //400
			   32,    //450
			   43,    //500
			   57,    //550
			   73,    //600
			   92,    //650
			   113    //700
		};
		double[] ieqPerRange = IntStream.range(0, hDiam.length).mapToDouble(i -> hDiam[i]*ieqConvFact[i]).toArray();
		double[] ieqPerRangeLAvg = IntStream.range(0, hDiam.length).mapToDouble(i -> hLAvg[i]*ieqConvFact[i]).toArray();
		double sIEQRc = DoubleStream.of(ieqPerRange).sum();
		double sIEQRlAvg = DoubleStream.of(ieqPerRangeLAvg).sum();
		// Evaluate object based IEQ
		ieqPerRangeEll = DoubleStream.of(volumeEllip).map(x -> x/volumeSph150).toArray();
		ieqPerRangeSph = DoubleStream.of(volumeSph).map(x -> x/volumeSph150).toArray();
		// средневзвешенное число эквивалентных островков:
		// IEQ_total= sum(i-th fraction of total vol)*(i-th IEQ)/sum(i-th fraction of total vol); 
		totIEQEll  = DoubleStream.of(ieqPerRangeEll ).sum(); // Total number of IEQ eStimated from the sum of all ellipsoidal particles' volume
	}
	
	/** 
	 * @return
	 *            array with equivalent diameters  
	 */
	public double[] getEqDiameter(){return eqDiameter;}
}
