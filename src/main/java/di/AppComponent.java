/*
 * The singleton Dagger component, built from AppModule, that injects the App.
 */
package di;

import com.melrizo.player.App;

import javax.inject.Singleton;

import dagger.Component;

import module.AppModule;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(App app);
}
