package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jhotdraw.draw.RectangleFigure;
import org.belritia.caile.modules.causalmap.models.CausalLink;

/**
 * A square badge that shows a link's effect as "+" or "-": FILL_COLOR is the background and the
 * sign is drawn in STROKE_COLOR. A null sign shows the background alone.
 */
public class SignBadgeFigure extends RectangleFigure {
	private static final long serialVersionUID = 1L;

	private CausalLink.Sign sign;

	public SignBadgeFigure(double x, double y, double height) {
		super(x, y, height, height);
		sign = null;
	}

	public void setSign(CausalLink.Sign sign) {
		willChange();
		this.sign = sign;
		changed();
	}

	/**
	 * The stroke colour is the sign's colour, so no border is drawn around the badge.
	 */
	@Override
	protected void drawStroke(Graphics2D g) {
		if (sign == null) {
			return;
		}
		Rectangle2D.Double r = getBounds();
		String text = sign.toSignString();
		Font font = g.getFont().deriveFont(Font.BOLD, (float) (r.height * 0.9));
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics(font);
		float x = (float) (r.getCenterX() - metrics.stringWidth(text) / 2.0);
		float y = (float) (r.getCenterY() + (metrics.getAscent() - metrics.getDescent()) / 2.0);
		g.drawString(text, x, y);
	}
}
