/*
 * Embeds two JavaFX panels side by side in a Swing panel, the left one for the science agent and
 * the right one for the srl agent, each showing a still image or a video clip. initComponents must
 * run first, on the event dispatch thread, because the other methods use the root and the two
 * panels it creates. Scene work is handed to the JavaFX thread with Platform.runLater, and the
 * queued task reads the speaker, media and image fields when it runs, not when it is queued.
 */
package org.belritia.caile.conversation.views;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.belritia.util.Swing;

public class AgentVideoAvatarView {

    private String scienceAvatarName;
    private String srlAvatarName;
    private Image scienceAvatarImage;
    private Image srlAvatarImage;

    private String speaker;
    private Media avatarMedia;
    private MediaPlayer sciencePlayer;
    private MediaPlayer srlPlayer;
    private JPanel root;
    private JFXPanel scienceAgentPanel;
    private JFXPanel srlAgentPanel;

    /**
     * Leaves speaker and media null; setSpeaker and setAvatarMedia must supply them before
     * playMedia.
     */
    public AgentVideoAvatarView() {

    }
    public AgentVideoAvatarView(String agentName, Media media)
    {
        speaker = agentName;
        avatarMedia = media;
    }


    public void setSpeaker(String agentName)
    {
        speaker = agentName;
    }

    public void setAvatarMedia(Media media) {
        avatarMedia = media;
    }

    public void initComponents()
    {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Idempotent
        }
        JPanel root = new JPanel();

        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel agentAvatarPanel = new JPanel();
        agentAvatarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        agentAvatarPanel.setLayout(new FlowLayout());
        agentAvatarPanel.setSize(new Dimension(300,200));

        scienceAgentPanel = new JFXPanel();
        scienceAgentPanel.setSize(new Dimension(150,200));
        agentAvatarPanel.add(scienceAgentPanel);

        srlAgentPanel = new JFXPanel();
        srlAgentPanel.setSize(new Dimension(150,200));
        agentAvatarPanel.add(srlAgentPanel);

        root.add(agentAvatarPanel);
        this.root = root;
    }

    public void setAvatarNames(String name1, String name2) {
        scienceAvatarName = name1;
        srlAvatarName = name2;
        // The space padding roughly centers each name over its panel; inserting at index 0 puts
        // the label above the panels, and each call adds another label.
        JLabel avatarLabel = new JLabel("                  " + scienceAvatarName + "                             " + srlAvatarName);
        avatarLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(avatarLabel, 0);
    }

    public void setAvatarImages(Image image1, Image image2) {
        scienceAvatarImage = image1;
        srlAvatarImage = image2;

        // JavaFX scenes must be built on the JavaFX application thread, so the work is queued
        // there.
        Platform.runLater(() -> {
            initAvatarPanel();
        });
    }

    public void initAvatarPanel() {
        StackPane rachelPane = new StackPane();
        StackPane bradPane = new StackPane();
        // Each call replaces the scenes in both panels, including one that is showing a video.
        rachelPane.getChildren().add(new ImageView(scienceAvatarImage));
        bradPane.getChildren().add(new ImageView(srlAvatarImage));
        Scene rachelScene = new Scene(rachelPane, 150, 200);
        Scene bradScene = new Scene(bradPane, 150, 200);
        scienceAgentPanel.setScene(rachelScene);
        srlAgentPanel.setScene(bradScene);

    }


    public void playMedia()
    {
        Platform.runLater(() -> {
            createScene();
        });
    }

    private void createScene()
    {
        try {
            // With no media set, playMedia does nothing.
            if (avatarMedia != null) {
                MediaPlayer player = new MediaPlayer(avatarMedia);
                MediaView mv = new MediaView(player);
                // Scales the video into the same 150 by 200 area as the still images.
                mv.setFitHeight(200);
                mv.setFitWidth(150);

                Scene scene = new Scene(new StackPane(mv), 150, 200);

                // Only "science" selects the left panel; any other speaker name plays in the right
                // one. The player whose scene is replaced is disposed.
                if (speaker.equals("science")) {
                    if (sciencePlayer != null) {
                        sciencePlayer.dispose();
                    }
                    sciencePlayer = player;
                    scienceAgentPanel.setScene(scene);
                }
                else {
                    if (srlPlayer != null) {
                        srlPlayer.dispose();
                    }
                    srlPlayer = player;
                    srlAgentPanel.setScene(scene);
                }

                // Playback starts only after the scene is installed in its panel.
                mv.getMediaPlayer().play();
            }
        }
        catch (Exception e) {
            // Failures while building or playing, including a null speaker when media is set, are
            // printed and dropped rather than rethrown.
            e.printStackTrace();
        }
    }


    public JComponent getRootComponent() {
        return root;
    }

}
