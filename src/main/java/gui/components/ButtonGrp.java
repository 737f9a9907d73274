/*
 * Lays out two given components on this panel, either side by side in two equally growing columns
 * or stacked in one centered column, each 5 cm wide.
 */
package gui.components;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class ButtonGrp extends JPanel {
	
	public void hSetup(JComponent btn1, JComponent btn2) {
		this.setLayout(new MigLayout("", "[fill, grow][fill, grow]"));

		this.add(btn1);
		this.add(btn2);
	}

	public void vSetup(JComponent btn1, JComponent btn2) {
		this.setLayout(new MigLayout("center, wrap 1"));

		CC cc = new CC().alignX("center").width("5cm");

		this.add(btn1, cc);
		this.add(btn2, cc);
	}
}
