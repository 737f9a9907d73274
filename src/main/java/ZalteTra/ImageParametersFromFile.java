/*
 * Reads three camera numbers (magnification, pixel width and diameter threshold) from a text file
 * in the working directory and returns them through the three load overrides. The constructor
 * parses one line per value, in that order. On a read or parse failure it prints the error and
 * opens a small error window instead of throwing.
 */
package ZalteTra;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

/***
 * Class with image parameters, loaded from a text file
 */
public class ImageParametersFromFile extends ImageParameters {
    protected float optMagnif = Parameters.optMagnif; // the defaults stay if the file can't be read
    protected float dXpixNorm = Parameters.dXpixNorm;
    protected float thrDiam   = Parameters.thrDiam;

    /**
     * Takes the text after the first '=' up to the first ';', so "magnif=2.5;" yields 2.5. An
     * empty slice becomes "0", and a non-numeric one throws to the constructor's catch.
     */
    private float getParam (String line ) throws NumberFormatException {
        if (line == null) throw new NumberFormatException("missing line"); // fewer than three lines
        int smc = line.indexOf(";"), eql = line.indexOf("=");
        String tmp = StringUtils.defaultIfEmpty(StringUtils.substring(line, eql + 1, smc), "0");
        return Float.parseFloat(tmp);
    }

    public ImageParametersFromFile(String fname) {
        Charset charset = Charset.forName("UTF-8");
        Path workingDir = Paths.get(System.getProperty("user.dir"));
        Path file = Paths.get(workingDir.toString(), fname);

        try (BufferedReader reader = Files.newBufferedReader(file, charset)){
            String line = reader.readLine();
            optMagnif = getParam(line) ; // Magnification

            line = reader.readLine();
            dXpixNorm = getParam(line) ; // Pixel width,µm (in the middle plane of calibration )

            line = reader.readLine();
            thrDiam   = getParam(line) ; // Diameter threshold
            
        } catch (IOException | NumberFormatException e) {
            System.err.format("IOException: %s%n", e);
            JFrame frameIni = new JFrame("ERROR");
            frameIni.setSize( 200, 200);
            JLabel label = new JLabel("Wrong inicamera.txt format", SwingConstants.CENTER); frameIni.add(label);
            frameIni.setVisible(true); 
        }
    }

    @Override
    protected float loadMagnif() {
        return optMagnif;
    }

    @Override
    protected float loadXpixNorm() {
        return dXpixNorm;
    }

    @Override
    protected float loadThrDiam() {
        return thrDiam;
    }
}
