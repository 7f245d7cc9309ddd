/*
 * Draws the confidence and sign badge figures into a small image and counts the pixels painted
 * exactly in the stroke colour, so a blank badge counts zero. A second test builds a two-entity
 * map whose one link has no confidence set, loads it into the Swing view on the event thread and
 * checks how many figures the drawing holds.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.jhotdraw.draw.AbstractAttributedFigure;
import org.jhotdraw.draw.AttributeKeys;
import org.junit.Test;

/**
 * The link badges: the confidence mark and the sign are drawn in the stroke colour on the fill,
 * and a link whose confidence was never set (as in expert and problem maps) is drawn blank.
 */
public class BadgeFiguresTest {

	/**
	 * Sets a red stroke and a white fill so the mark stands apart from both the fill and the black
	 * background of a new RGB image. It draws the badge once into a 24 by 24 image and counts the
	 * pixels that are exactly red.
	 */
	private static int markPixels(AbstractAttributedFigure badge) {
		badge.set(AttributeKeys.STROKE_COLOR, Color.RED);
		badge.set(AttributeKeys.FILL_COLOR, Color.WHITE);
		badge.set(AttributeKeys.STROKE_WIDTH, 2.0);
		BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		badge.draw(g);
		g.dispose();
		int count = 0;
		for (int x = 0; x < 24; x++) {
			for (int y = 0; y < 24; y++) {
				count += image.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
			}
		}
		return count;
	}

	private static int confidencePixels(LinkConfidence confidence) {
		LinkConfidenceBadgeFigure badge = new LinkConfidenceBadgeFigure(2, 2, 20);
		badge.setLinkConfidence(confidence);
		return markPixels(badge);
	}

	private static int signPixels(CausalLink.Sign sign) {
		SignBadgeFigure badge = new SignBadgeFigure(2, 2, 20);
		badge.setSign(sign);
		return markPixels(badge);
	}

	@Test
	public void marksAreDrawnOnlyForAConfidenceOrASign() {
		// Null and UNCHECKED both give zero red pixels, while each of the other three confidences
		// gives at least one.
		assertEquals(0, confidencePixels(null));
		assertEquals(0, confidencePixels(LinkConfidence.UNCHECKED));
		assertTrue(confidencePixels(LinkConfidence.CORRECT) > 0);
		assertTrue(confidencePixels(LinkConfidence.INCORRECT) > 0);
		assertTrue(confidencePixels(LinkConfidence.MAYBE_WRONG) > 0);
		assertEquals(0, signPixels(null));
		assertTrue(signPixels(CausalLink.Sign.DECREASE) > 0);
		// Only the order of the counts is checked, not exact totals: INCREASE must paint more red
		// than DECREASE.
		assertTrue(signPixels(CausalLink.Sign.INCREASE) > signPixels(CausalLink.Sign.DECREASE));
	}

	@Test
	public void aLinkWithoutConfidenceIsDrawnWithABlankBadge() throws Exception {
		Entity snow = Entity.builder("snow", 50, 50).build();
		Entity ice = Entity.builder("ice", 250, 50).build();
		CausalLink link = CausalLink.builder(snow, ice, "INCREASE", CausalLink.Sign.INCREASE, new Point(150, 50)).build();
		final CausalMap map = CausalMap.builder().addEntity(snow).addEntity(ice).addCausalLink(link).build();
		// The view is made with a null argument and is set up only inside invokeAndWait, so its
		// components are built and given the map on the event thread before the assertions run.
		final SwingJhotdrawCausalMapView view = new SwingJhotdrawCausalMapView(null);

		SwingUtilities.invokeAndWait(() -> {
			view.initComponents();
			view.setCausalMap(map);
		});

		// The link builder was given no confidence, so the link reaches the view with a null
		// confidence.
		assertEquals(null, link.getLinkConfidence());
		// Pins five figures in the drawing for this map of two entities and one link.
		assertEquals(5, view.getDrawing().getChildCount());
	}
}
