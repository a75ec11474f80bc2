/*
 * Looks up the nine views of an EventPage, stores them in its fields, and clears them again on
 * unbind. The constructor does every lookup at once, and each one fails if its id is absent or the
 * view has another type. unbind works only once, since it drops the target afterwards.
 */
package com.dratavia.home.events;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.dratavia.isurveillance.R;

public class EventPage_ViewBinding<T extends EventPage> implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null marks a binding that has already been
   * undone.
   */
  protected T target;

  public EventPage_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // The quoted text names the field in the error raised when the view is absent or of the wrong
    // type.
    target.mTypeView = finder.findRequiredViewAsType(source, R.id.event_type, "field 'mTypeView'", TextView.class);
    target.mServNameView = finder.findRequiredViewAsType(source, R.id.server_name, "field 'mServNameView'", TextView.class);
    target.mDevNameView = finder.findRequiredViewAsType(source, R.id.device_name, "field 'mDevNameView'", TextView.class);
    target.mEventTimeView = finder.findRequiredViewAsType(source, R.id.event_time, "field 'mEventTimeView'", TextView.class);
    target.mEventTitle = finder.findRequiredViewAsType(source, R.id.toptextView, "field 'mEventTitle'", TextView.class);
    target.mPtzBtn = finder.findRequiredViewAsType(source, R.id.ptzBtn, "field 'mPtzBtn'", ImageView.class);
    target.mPlaybackBtn = finder.findRequiredViewAsType(source, R.id.playback, "field 'mPlaybackBtn'", ImageView.class);
    target.mEditBtn = finder.findRequiredViewAsType(source, R.id.edit, "field 'mEditBtn'", ImageView.class);
    target.mSnapshot = finder.findRequiredViewAsType(source, R.id.snapshot, "field 'mSnapshot'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTypeView = null;
    target.mServNameView = null;
    target.mDevNameView = null;
    target.mEventTimeView = null;
    target.mEventTitle = null;
    target.mPtzBtn = null;
    target.mPlaybackBtn = null;
    target.mEditBtn = null;
    target.mSnapshot = null;

    // Dropping the target makes any later unbind call fail the null check above.
    this.target = null;
  }
}
