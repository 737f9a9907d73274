/*
 * Writes five small images into a folder and checks which of them FileImgReader offers, and in
 * what order. The name pattern, the excluded name part and the default suffixes together select
 * two files. reset starts over, and a chosen extension filter replaces the default suffixes.
 */
package genex.lib.imagereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.Test;

public class FileImgReaderTest {

	@Test
	public void patternsAndSuffixesSelectTheFilesInNameOrder() throws Exception {
		File dir = new File("reader").getAbsoluteFile();
		dir.mkdirs();
		for (String name : new String[] {"B_cells.png", "a_cells.tif", "a_cells_gt.png", "c_other.png", "d_cells.bmp"}) {
			IJ.save(new ImagePlus(name, new ByteProcessor(4, 3)), new File(dir, name).getPath());
		}
		DataAccess data = new DataAccess(dir.getPath(), "cells");
		// The expected titles leave out c_other (no "cells"), a_cells_gt (contains "_gt") and
		// d_cells.bmp, and put a_cells before B_cells, the reverse of a plain code-point sort.
		FileImgReader reader = new FileImgReader(data, null, Collections.singletonList("_gt"), true);
		assertEquals(2, reader.getNImages());
		assertEquals("a_cells", reader.getImage().getTitle());
		assertEquals("B_cells", reader.getImage().getTitle());
		assertNull(reader.getImage());
		reader.reset();
		assertEquals("a_cells", reader.getImage().getTitle());
		assertEquals("B_cells", reader.getImage("B_cells").getTitle());

		// a chosen filter's extensions replace the default suffixes
		data.setFilter(new FileNameExtensionFilter("PNG file", "png"));
		// No exclusion list is passed here, so a_cells_gt.png is read, while a_cells.tif no longer
		// matches the png filter.
		reader = new FileImgReader(data, true);
		assertEquals(Arrays.asList("a_cells_gt", "B_cells"),
				Arrays.asList(reader.getImage().getTitle(), reader.getImage().getTitle()));
	}
}
