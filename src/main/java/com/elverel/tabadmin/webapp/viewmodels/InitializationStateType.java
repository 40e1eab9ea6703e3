/*
 * Mirrors the service-layer InitializationState enum for XML binding, with one same-named constant
 * for each of the six states. Each constant overrides toInitializationState to return its service
 * counterpart, and fromInitializationState maps back with a switch. Converting one way and then
 * the other therefore returns the starting value.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.elverel.service.InitializationState;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name = "initializationStateType")
public enum InitializationStateType
{
  Uninitialized {
    @Override
    public InitializationState toInitializationState()
    {
      return InitializationState.Uninitialized;
    }
  },
  PreTsmUpgrade {
    @Override
    public InitializationState toInitializationState()
    {
      return InitializationState.PreTsmUpgrade;
    }
  },
  Initializing {
    @Override
    public InitializationState toInitializationState()
    {
      return InitializationState.Initializing;
    }
  },
  PreTsmUpgrading {
    @Override
    public InitializationState toInitializationState()
    {
      return InitializationState.PreTsmUpgrading;
    }
  },
  Upgrading {
    @Override
    public InitializationState toInitializationState()
    {
      return InitializationState.Upgrading;
    }
  },
  Initialized {
    @Override
    public InitializationState toInitializationState()
    {
      return InitializationState.Initialized;
    }
  };

  /**
   * Declared abstract, so a new constant here does not compile until it supplies its own mapping.
   */
  public abstract InitializationState toInitializationState();

  public static InitializationStateType fromInitializationState(InitializationState initializationState)
  {
    switch(initializationState)
    {
      case Uninitialized:
        return Uninitialized;
      case PreTsmUpgrade:
        return PreTsmUpgrade;
      case Initializing:
        return Initializing;
      case PreTsmUpgrading:
        return PreTsmUpgrading;
      case Upgrading:
        return Upgrading;
      case Initialized:
        return Initialized;
      // Reached when InitializationState has a value with no case above. A null argument fails
      // earlier with NullPointerException, because switching on a null enum throws.
      default:
        throw new IllegalArgumentException("Invalid InitializationState value");
    }
  }
}
