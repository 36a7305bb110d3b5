package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpProviderImpl;

/** Stand-in for the host server (not part of the plug-ins): collects the help providers that plug-ins register. */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> providers = new ArrayList<>();

    public void add( HelpProviderImpl provider, String... helpKeys ) {
        providers.add( provider );
    }

    public List<HelpProviderImpl> getProviders() {
        return providers;
    }
}
