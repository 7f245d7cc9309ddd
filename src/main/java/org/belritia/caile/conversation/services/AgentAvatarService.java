/*
 * Defines the per-agent presentation data a conversation needs: a display name, a gender, and
 * avatar images scaled to a requested diameter, either the default image or one picked by name.
 * Gender pairs each value with a lowercase label and its subject, object and possessive pronouns.
 */
package org.belritia.caile.conversation.services;

import java.awt.Image;

import javax.annotation.Nullable;

import org.belritia.caile.Agent;
import org.belritia.caile.services.RetainedService;

public interface AgentAvatarService extends RetainedService {

    String getDisplayName(Agent agent);

    Gender getGender(Agent agent);

    Image getDefaultAvatarImage(Agent agent, int diameterPixels);

    /**
     * A null name is allowed here, unlike other parameters in this package.
     */
    Image getAvatarImage(Agent agent, @Nullable String name, int diameterPixels);

    public enum Gender {
        MALE("male", "he", "him", "his"),
        FEMALE("female", "she", "her", "her");

        private String representation;
        private String firstPronoun;
        private String secondPronoun;
        private String ownerPronoun;

        /**
         * Arguments are the label, then the subject, object and possessive pronouns, in the same
         * order as the getters below.
         */
        private Gender(String representation, String firstPronoun, String secondPronoun, String ownerPronoun) {
            this.representation = representation;
            this.firstPronoun = firstPronoun;
            this.secondPronoun = secondPronoun;
            this.ownerPronoun = ownerPronoun;
        }

        public String getStringRepresentation() {
            return representation;
        }

        public String get1stPronoun() {
            return firstPronoun;
        }

        public String get2ndPronoun() {
            return secondPronoun;
        }

        public String getOwnerPronoun() {
            return ownerPronoun;
        }
    }
}
