/*
 * Lets ButterKnife bind an EventPage by creating the EventPage_ViewBinding that looks up its
 * views.
 */
package com.dratavia.home.events;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class EventPage_ViewBinder implements ViewBinder<EventPage> {
  @Override public Unbinder bind(Finder finder, EventPage target, Object source) {
    return new EventPage_ViewBinding<>(target, finder, source);
  }
}
