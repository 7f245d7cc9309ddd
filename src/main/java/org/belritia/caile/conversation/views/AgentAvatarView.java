/*
 * Builds a Swing panel that shows one avatar image with the name centered below it. initComponents
 * must run on the event dispatch thread before getRootComponent, which returns null until then;
 * later calls keep the first panel.
 */
package org.belritia.caile.conversation.views;

import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.belritia.util.Swing;

public class AgentAvatarView {

    private final String avatarName;
    private final Image avatarImage;
    private JPanel root;

    public AgentAvatarView(String name, Image image)
    {
        avatarName = name;
        avatarImage = image;
    }

    public void initComponents() {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Idempotent
        }

        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

        JLabel avatar = new JLabel(avatarName, new ImageIcon(avatarImage), SwingConstants.CENTER);
        // Text goes under the icon and is centered horizontally on it.
        avatar.setVerticalTextPosition(SwingConstants.BOTTOM);
        avatar.setHorizontalTextPosition(SwingConstants.CENTER);

        root.add(avatar);
        // The glue absorbs spare height so the avatar stays at the top.
        root.add(Box.createVerticalGlue());

        this.root = root;
    }

    public JComponent getRootComponent() {
        return root;
    }

}
