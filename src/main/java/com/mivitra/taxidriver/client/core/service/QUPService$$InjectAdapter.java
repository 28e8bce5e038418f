/*
 * Dagger binding that builds QUPService with its no-arg constructor and fills its eventBus and
 * notificationManager fields. The linker must call attach first to resolve the Bus and
 * QUpNotificationManager bindings by class-name key. After that, get and injectMembers read those
 * bindings, and getDependencies reports both as member-injection dependencies.
 */
package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QUPService$$InjectAdapter extends Binding<QUPService> implements MembersInjector<QUPService>, Provider<QUPService> {
  private Binding<Bus> busBinding;
  private Binding<QUpNotificationManager> notificationManagerBinding;

  public QUPService$$InjectAdapter() {
    super("com.mivitra.taxidriver.client.core.service.QUPService", "members/com.mivitra.taxidriver.client.core.service.QUPService", false, QUPService.class);
  }

  @Override public void attach(Linker linker) {
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", QUPService.class, getClass().getClassLoader());
    notificationManagerBinding = (Binding<QUpNotificationManager>) linker.requestBinding("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", QUPService.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busBinding);
    injectMembersBindings.add(notificationManagerBinding);
  }

  /**
   * Each call creates a new instance and injects it, with no caching here.
   */
  @Override public QUPService get() {
    QUPService result = new QUPService();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(QUPService object) {
    // The fields are assigned in place, so they need to be visible to this class in the same
    // package.
    object.eventBus = busBinding.get();
    object.notificationManager = notificationManagerBinding.get();
  }
}
