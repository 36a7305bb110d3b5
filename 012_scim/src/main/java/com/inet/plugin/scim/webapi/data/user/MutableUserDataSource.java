package com.inet.plugin.scim.webapi.data.user;

import com.inet.usersandgroups.api.user.MutableUserData;

/**
 * Provides the user data of a SCIM resource.
 */
public interface MutableUserDataSource
{

  /**
   * Builds the user field values to store from this resource's attributes.
   */
  MutableUserData getMutableUserData();

}
