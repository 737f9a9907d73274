package ZalteTra.util;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Utility for capturing users choice over the classifier file path.
 *
 */

public class ClassifierFile {

    /**
     * opens a dialog for the confirmation of the user's selection of an existing file
     *
     * @param file the selected file by the user
     * @return true if user confirms the selection
     */
    private static boolean fileSelectCheck(File file) {

        // A path that does not exist yet is accepted without asking. An existing file needs a Yes
        // in the overwrite dialog. A directory is always rejected after a warning.
        boolean acceptFile = false;
        if (file.exists()) {
            if (file.isFile()) {
                int dialogButton = JOptionPane.YES_NO_OPTION;
                int confirmResult = JOptionPane.showConfirmDialog(null, StrDefs.WARN_OWRITE_CLASSIFIER, StrDefs.WARNING, dialogButton);
                acceptFile = confirmResult == JOptionPane.YES_OPTION;
            } else if (file.isDirectory()) {
                JOptionPane.showMessageDialog(null, StrDefs.WARN_FOLDER_SEL, StrDefs.WARNING, JOptionPane.WARNING_MESSAGE);
            }
        } else {
            acceptFile = true;
        }
        return acceptFile;
    }

    /**
     * checks if the selected file was confirmed
     *
     * @param file the selected file by the user
     * @return String with path and file name to the selected file
     */
    public static String checkFile(File file) {

        // Reset first so a rejected choice never leaves an earlier confirmation standing.
        Parameters.classifierConfirmed = false;
        String result = "";
        boolean accept = false;
        String path = file.toString();

        // With the overwrite check on, new paths are accepted. With it off, only existing paths
        // are.
        if (Parameters.classifierOwriteCheck) {
            accept = fileSelectCheck(file);
        } else {
            if (!file.exists()) {
                IJ.error(StrDefs.SEL_EXISTING);
            } else {
                accept = true;
            }
        }
        if (accept) {
            Parameters.classifierConfirmed = true;
            result = path;
        }
        // An empty string means nothing was accepted, and classifierConfirmed is then false.
        return result;
    }
}
