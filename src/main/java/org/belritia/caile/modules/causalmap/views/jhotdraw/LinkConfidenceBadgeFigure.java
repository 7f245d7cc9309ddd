package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jhotdraw.draw.RectangleFigure;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;

/**
 * A square badge that shows a link's confidence mark: FILL_COLOR is the background, and the mark
 * is drawn in STROKE_COLOR (a tick for right, a cross for not right, "?" for might be wrong). An
 * unchecked or null confidence shows the background alone.
 */
public class LinkConfidenceBadgeFigure extends RectangleFigure {
	private static final long serialVersionUID = 1L;

	private LinkConfidence linkConfidence;

	public LinkConfidenceBadgeFigure(double x, double y, double height) {
		super(x, y, height, height);
		linkConfidence = null;
	}

	public void setLinkConfidence(LinkConfidence linkConfidence) {
		willChange();
		this.linkConfidence = linkConfidence;
		changed();
	}

	/**
	 * The stroke colour is the mark's colour, so no border is drawn around the badge.
	 */
	@Override
	protected void drawStroke(Graphics2D g) {
		if (linkConfidence == null) {
			return;
		}
		Rectangle2D.Double r = getBounds();
		switch (linkConfidence) {
		case CORRECT:
			g.draw(new Line2D.Double(r.x + r.width * 0.2, r.y + r.height * 0.55, r.x + r.width * 0.4, r.y + r.height * 0.8));
			g.draw(new Line2D.Double(r.x + r.width * 0.4, r.y + r.height * 0.8, r.x + r.width * 0.8, r.y + r.height * 0.2));
			break;
		case INCORRECT:
			g.draw(new Line2D.Double(r.x + r.width * 0.25, r.y + r.height * 0.25, r.x + r.width * 0.75, r.y + r.height * 0.75));
			g.draw(new Line2D.Double(r.x + r.width * 0.25, r.y + r.height * 0.75, r.x + r.width * 0.75, r.y + r.height * 0.25));
			break;
		case MAYBE_WRONG:
			drawCentredText(g, r, "?");
			break;
		default:
			break;
		}
	}

	private static void drawCentredText(Graphics2D g, Rectangle2D.Double r, String text) {
		Font font = g.getFont().deriveFont(Font.BOLD, (float) (r.height * 0.8));
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics(font);
		float x = (float) (r.getCenterX() - metrics.stringWidth(text) / 2.0);
		float y = (float) (r.getCenterY() + (metrics.getAscent() - metrics.getDescent()) / 2.0);
		g.drawString(text, x, y);
	}
}
