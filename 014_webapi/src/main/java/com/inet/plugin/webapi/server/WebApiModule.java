/*
 * Presents the Web API as an Angular module in the GUI: its name, description, colour and bundled
 * icons come from message resources and class-path PNGs, and its path from ApiServlet. It requires
 * no permission, supplies no content, cannot be blocked by a veto and cannot run as the root app,
 * and it counts as internal unless access and both settings allow it.
 */
package com.inet.plugin.webapi.server;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.ModuleManager;

import java.net.URL;

/**
 * Angular module for the Web API
 * 
 */
public class WebApiModule extends AngularModule
{

  /**
   * Filled on the first getPath call and reused afterwards.
   */
  private String cachedPath;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return WebAPICoreServerPlugin.STRUCTURE.getMsg("plugin.id");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath()
  {
    if (cachedPath == null) {
      cachedPath = ApiServlet.getInstance().getPathSpec();
    }
    return cachedPath;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return WebAPICoreServerPlugin.MSG.getMsg("plugin.description");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIconUrl()
  {
    // Uses the 64 px request, which maps to the 70 px image, and returns only the URL's file part.
    return getBigIconUrl(64).getFile();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getBigIconUrl( int size )
  {
    // Picks the smallest bundled image at least as large as the size, e.g. 100 gives 128 and 300
    // gives 512.
    if (size <= 48) {
      return getClass().getResource("/com/inet/plugin/webapi/client/web_api_48.png");
    }
    if (size <= 70) {
      return getClass().getResource("/com/inet/plugin/webapi/client/web_api_70.png");
    }
    if (size <= 96) {
      return getClass().getResource("/com/inet/plugin/webapi/client/web_api_96.png");
    }
    if (size <= 128) {
      return getClass().getResource("/com/inet/plugin/webapi/client/web_api_128.png");
    }
    if (size <= 256) {
      return getClass().getResource("/com/inet/plugin/webapi/client/web_api_256.png");
    }
    return getClass().getResource("/com/inet/plugin/webapi/client/web_api_512.png");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInternal()
  {
    // Internal when the user lacks the Web API permission or either setting is off; visible only
    // if all three hold.
    return !SystemPermissionChecker.checkAccess(WebAPICoreServerPlugin.PERMISSION_WEBAPI)
           || !WebApiServlet.apiEnabledSetting.get() || !WebApiServlet.publicApiEnabledSetting.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Permission getRequiredPermission()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getContent( ModuleManager manager )
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getColor()
  {
    return "#bd34eb";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean blockableByVeto()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canRunAsRootApp()
  {
    return false;
  }
}
