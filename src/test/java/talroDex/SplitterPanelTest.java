package talroDex;

import static org.junit.Assert.assertSame;

import java.awt.Label;

import org.junit.Test;

public class SplitterPanelTest {

	/** A second split shows its own panels, not the first split's left on top of them. */
	@Test
	public void splittingAgainShowsTheNewComponents() {
		Label body = new Label("body");
		SplitterPanel splitter = new SplitterPanel(new Label("old header"), new Label("old body"));
		splitter.setSize(250, 275);
		splitter.doLayout();
		splitter.split(new Label("header"), body);
		splitter.doLayout();
		// At 250 by 275, the point (10, 200) lies in the lower panel.
		assertSame(body.getParent(), splitter.getComponentAt(10, 200));
	}
}
