/*
 * Serves agent names, genders and avatar images from a properties file whose keys are the agent's
 * role, a dot and a setting name. startUp loads that file and a fallback image, and must run
 * before any image request, because the fallback exists only in the cache under ___DEFAULT___.
 * Each image request resolves a resource name, loads it once into one cache, and keeps every
 * scaled copy in a second cache keyed by resource and diameter. Failures reach callers as
 * unchecked exceptions.
 */
package org.belritia.caile.conversation.services;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.Resources;
import com.google.inject.Inject;

import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.belritia.caile.Agent;
import org.belritia.caile.services.RetainedIdleService;
import org.belritia.util.ResourceLoader;

public class DefaultAgentAvatarService extends RetainedIdleService implements AgentAvatarService {

    protected final ResourceLoader loader;
    protected Properties config;
    private Image defaultImage;

    //These caches could get pretty big in the long term, something should probably empty them periodically.
    private Cache<String, Image> images = CacheBuilder.newBuilder().build();
    /**
     * Keys join the resource name and diameter with a colon, so each size of one image is scaled
     * only once.
     */
    private Cache<String, Image> sizedImages = CacheBuilder.newBuilder().build();

    @Inject
    public DefaultAgentAvatarService(ResourceLoader resourceLoader) {
        loader = resourceLoader;
        config =  new Properties();
    }

    /**
     * Get the display name of the specified agent.
     *
     * @param agent Agent
     * @return String
     */
    @Override
    public String getDisplayName(Agent agent) {
        // With no displayName entry, the role itself is shown.
        return getAgentProperty(agent, "displayName", agent.getRole());
    }

    /**
     * Get gender of the specified agent.
     *
     * @param agent Agent
     * @return Gender
     */
    @Override
    public Gender getGender(Agent agent) {
        String genderString = getAgentProperty(agent, "gender", Gender.FEMALE.name());
        // valueOf is case-sensitive, so the property must read MALE or FEMALE exactly; any other
        // text throws IllegalArgumentException.
        return Gender.valueOf(genderString);
    }

    /**
     * Get a properly sized avatar image, and do the work as needed to get there.
     * @param agent
     * @param diameterPixels
     * @return
     */
    @Override
    public Image getDefaultAvatarImage(Agent agent, int diameterPixels) {
        return getAvatarImage(agent, "default", diameterPixels);
    }

    /**
     * Get a properly sized avatar image, and do the work as needed to get there.
     * @param agent
     * @param avatarImageName
     * @param diameterPixels
     * @return
     */
    @Override
    public Image getAvatarImage(Agent agent, @Nullable String avatarImageName, int diameterPixels) {
        avatarImageName = MoreObjects.firstNonNull(avatarImageName, "default");
        try
        {
            return getAgentImage(agent, avatarImageName, diameterPixels);
        }
        catch (Exception ex)
        {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    protected void startUp() throws Exception {
        try (InputStream configStream = loader.getResourceAsStream("agentAvatars.properties")) {
            config.load(configStream);
        }
        URL defaultImageUrl;
        // Without a defaultAvatarImage entry, the bundled generic-avatar-128.png beside this class
        // is used instead of a loader resource.
        if (config.getProperty("defaultAvatarImage") == null)
        {
            defaultImageUrl = Resources.getResource(getClass(), "generic-avatar-128.png");
        }
        else
        {
            defaultImageUrl = loader.getResourceUrl(config.getProperty("defaultAvatarImage"));
        }

        defaultImage = ImageIO.read(defaultImageUrl);
        // Seeding the cache under the sentinel name lets getImage return the fallback without
        // asking the loader for a resource by that name.
        images.put("___DEFAULT___", defaultImage);
    }

    @Override
    protected void shutDown() throws Exception {

    }

    private String getAgentProperty(Agent agent, String name, String defaultValue) {
        // For role tutor and name gender, the key looked up is tutor.gender.
        return config.getProperty(agent.getRole() + "." + name, defaultValue);
    }

    private static final Joiner CACHE_KEY_JOINER = Joiner.on(":");

    /**
     * Loads an image appropriate for the specified agent.
     *
     * @param agent Agent
     * @param diameterPixels int
     * @return Image
     * @throws Exception */
    protected Image getAgentImage(Agent agent, String name, int diameterPixels) throws Exception {
        String resourceName = getAgentProperty(agent, "avatarImages.default", "___DEFAULT___");
        // Lookup order is role.avatarImages.name, then role.avatarImages.default, then the
        // ___DEFAULT___ fallback; for name monday with only the default entry set, the default
        // entry's resource is used.
        resourceName = getAgentProperty(agent, "avatarImages." + name, resourceName);

        return getSizedImage(resourceName, diameterPixels);
    }

    private Image getImage(final String resourceName) throws Exception {
            try {
                // The loader runs only on a cache miss, so each resource is read once;
                // ImageIO.read returns null when no reader fits the data, and that case is turned
                // into an exception here.
                return images.get(resourceName, new Callable<Image>() {
                    @Override
                    public Image call() throws Exception {
                        Image image = ImageIO.read(loader.getResourceUrl(resourceName));
                        if (image == null) {
                            throw new Exception("unable to load avatar image " + resourceName);
                        }
                        return image;
                    }
                });
            } catch (ExecutionException e) {
                // Unwraps the cache's wrapper so callers see the original failure; a checked cause
                // is wrapped in a RuntimeException.
                throw Throwables.propagate(e.getCause());
            }
    }

    private Image getSizedImage(final String resourceName,
                                final int diameterPixels) throws Exception {
        // A zero or negative diameter throws IllegalArgumentException before either cache is
        // touched.
        Preconditions.checkArgument(diameterPixels > 0);

        String key = CACHE_KEY_JOINER.join(resourceName, diameterPixels);

        try {
            return sizedImages.get(key, new Callable<Image>() {
                @Override
                public Image call() throws Exception {
                    // Width becomes the diameter and a height of -1 keeps the aspect ratio, so a
                    // 128 by 128 image requested at 64 becomes 64 by 64.
                    return getImage(resourceName).getScaledInstance(diameterPixels, -1, Image.SCALE_DEFAULT);
                }
            });
        } catch (ExecutionException e) {
            throw Throwables.propagate(e.getCause());
        }
    }
}
