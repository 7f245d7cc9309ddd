/*
 * Collects template nodes with no parent that are offered for dragging: activities, SRL processes
 * and content items, each built around a fresh model object. Every add method appends and returns
 * this, so calls can be chained.
 */
package org.belritia.caile.modules.flowline.views.models;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.belritia.caile.Activity;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.ReadingActivity;
import org.belritia.caile.modules.flowline.models.SrlProcess;

public class Palette {
  public final List<Node> activities = Lists.newArrayList();
  public final List<Node> srl = Lists.newArrayList();
  public final List<Node> content = Lists.newArrayList();
  /**
   * Parallel to content: each content add appends one entry here, null when no tooltip was given,
   * so entry i describes content item i.
   */
  private final List<String> contentTooltips = Lists.newArrayList();
  /**
   * Parallel to srl in the same way.
   */
  private final List<String> srlTooltips = Lists.newArrayList();

  public Palette addActivity(Activity activity) {
    activities.add(new ActivityNode(
        FLActivity.createEmpty(activity)));
    return this;
  }

  /**
   * Reading activities share the activities list with plain ones, but are wrapped as
   * ContentActivityNode.
   */
  public Palette addReadingActivity(Activity activity) {
    activities.add(new ContentActivityNode(
        ReadingActivity.createEmpty(activity)));
    return this;
  }

  public Palette addSrl(String name, @Nullable String tooltip) {
    srl.add(new SrlNode(
        new SrlProcess(name)));
    srlTooltips.add(tooltip);
    return this;
  }

  /**
   * Sections and pages go into the one content list, differing only in their Content model object.
   */
  public Palette addContentSection(String id, String name, @Nullable String tooltip) {
    content.add(new ContentNode(
        Content.newSection(id, name)));
    contentTooltips.add(tooltip);
    return this;
  }

  public Palette addContentPage(String id, String name, @Nullable String tooltip) {
    content.add(new ContentNode(
        Content.newPage(id, name)));
    contentTooltips.add(tooltip);
    return this;
  }

  /**
   * Returns the live field, not a copy, so later adds show through.
   */
  public List<?> getActivities() {
    return activities;
  }

  public List<?> getSrl() {
    return srl;
  }

  public List<?> getContent() {
    return content;
  }

  public List<String> getContentTooltips() {
    return contentTooltips;
  }

  public List<String> getSrlTooltips() {
    return srlTooltips;
  }
}
