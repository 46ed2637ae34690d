/*
 * Turns the program's command-line arguments into option flags and values, checks them, and copies
 * them into a DeviceStatus settings object. parse must come first. It walks the arguments once,
 * setting a flag for each switch, and for an option that takes a value it arms a pending flag so
 * that the next argument is read as that value. hasOptions tells the caller whether any argument
 * was given at all, and the getters expose the firmware type and the version-check flags. run then
 * rejects conflicting or out-of-range combinations with code 20, and only when every check passes
 * does it write the volume, board, RPN, USB current, DFU, MSC mode, shortcut, startup, MCO and
 * action settings, returning 0.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkupgrade.core.DeviceStatus;

/**
 * Analyser of command line arguments in the runTime of STLinkUpgrade
 */
public final class CommandOptions
{  
  /**
   * Set by every argument, recognised or not, so any non-empty argument list selects command-line
   * mode, even a lone unknown word.
   */
  private boolean optionsGiven = false;
  private boolean update = false;
  private boolean forceProg = false;
  private boolean msvcp = false;       // firmware for MSC
  /**
   * Turned on by -msvcp, or in run by a -volume given without -msvcp. Each of the three d*_msc
   * switches clears it, so those switches win whatever their order.
   */
  private boolean massStorage = false;
  private boolean jtag = false;
  private boolean swim = false;
  private boolean jtagSwim = false;
  private boolean audio = false;
  private boolean d8Msc = false;
  private boolean d32Msc = false;
  private boolean d8d32MscBr = false;
  private boolean deleteVolume = false;
  /**
   * Raised by an unknown argument or by a bad value for -dynOpt, -shortcut, -startup_perf or an
   * MCO divisor. run then fails at once with code 20.
   */
  private boolean commandError = false;
  private boolean  deleteBoard = false;
  private boolean dfuNoPowerOff = false;
  private boolean dfuPowerOffNormal = false;
  private boolean dfuStartTargetAfterEnum = false;
  private boolean dfuDoNotStartTargetAfterEnum = false;
   
  /**
   * -1 means not given. run accepts only 100 to 500 inclusive and resets any other value back to
   * -1.
   */
  private int usbMaxCurrent = -1; // in mA
  /** NONE : 0
      JTAG : 2
      SWIM : 3
      JTAG_SWIM : 4
      MSVCP: 5
      AUDIO: 6
      D32_MSC: 7
      D8_MSC: 8
      D8_D32_MSC_BR: 9 */
  private int firmwareType  = 0; 
  private String volumeName = null;
  private String boardName = null;
  /**
   * Holds the last argument that failed to parse as an integer; the numeric field keeps its
   * earlier value in that case.
   */
  private String invalidNumber = null;
  /**
   * Package-visible so the launcher can compare it with device labels; it is stored upper-cased.
   */
  String serialNumber = null;
  private boolean checkVer = false;
  private boolean checkDfuVer = false;
  private boolean displayLastJtagVer;

  /**
   * -1 means no -dynOpt; otherwise it holds the character code of 'M', 'V' or 'W' narrowed to a
   * byte.
   */
  private byte mscMode = -1;
  /**
   * -1 not given, 0 delete, 1 v3mini, 2 rpnRule1; run requires an RPN for 2.
   */
  private byte shortcutMode = -1;
  /**
   * -1 not given, 0 high, 1 balanced, 2 lowpower, 3 default.
   */
  private byte startupPerf = -1;
  /**
   * mcoSource is -2 when not given, -1 after -mco_delete, 0 for -mco_none, 1 for -mco_hsi, 2 for
   * -mco_hse and 3 for -mco_pll. mcoDivisor keeps the divisor argument minus one in its upper four
   * bits, and is -1 when unset.
   */
  private byte mcoSource = -2, mcoDivisor = -1;
  private boolean mcoDelete = false;

  /**
   * run rejects these two when both are set.
   */
  private boolean action1 = false;
  private boolean action2 = false;

  private String rpn = null;
  private boolean deleteRpn = false;

  /**
   * Reads the command line arguments and stores data and commands
   * @param arguments The string set of arguments passed to program 
   */
  final void parse(final String[] arguments)
  {
    // Each of these flags is armed by an option that takes a value, and it makes the next argument
    // be read as that value whatever it looks like: "-volume -jtag" stores "-jtag" as the volume
    // name. A value option given last leaves its flag set and has no effect.
    boolean expectUsbCurrent = false, expectVolume = false, expectBoard = false, expectSerialNum = false;
    boolean expectDynOpt = false, expectShortcut = false, expectRpn = false, expectStartupPerf = false;
    boolean expectMcoDiv = false;

    // Only mscMode is reset here; every other field keeps whatever an earlier parse call left.
    mscMode = -1;

    for (int i = 0; i < arguments.length; ++i)
    {
      if (expectUsbCurrent)
      {
        try
        {
          usbMaxCurrent = Integer.parseInt(arguments[i]);
        }
        catch (final NumberFormatException ex)
        {
          // usbMaxCurrent stays at its previous value, and run reports the bad text before it
          // checks the range.
          invalidNumber = arguments[i];
        }
        expectUsbCurrent = false;
      }
      else if (expectVolume)
      {
        volumeName = arguments[i];
        expectVolume = false;
      }
      else if (expectBoard)
      {
        boardName = arguments[i];
        expectBoard = false;
      }
      else if (expectSerialNum)
      {
        // Upper-cased so that matching against device labels ignores the case the user typed.
        serialNumber = arguments[i].toUpperCase();
        expectSerialNum = false;
      }
      else if (expectDynOpt)
      {
        // Each letter is stored as its character code; run tests the same three letters to tie
        // this option to mass-storage firmware.
        if (arguments[i].equalsIgnoreCase("mscOnOpt"))
        {
          mscMode = 'M';
        }
        else if (arguments[i].equalsIgnoreCase("mscOffOpt"))
        {
          mscMode = 'V';
        }
        else if (arguments[i].equalsIgnoreCase("mscAlwaysOff"))
        {
          mscMode = 'W';
        }
        else
        {
          mscMode = -1;
          commandError = true;
        }
        expectDynOpt = false;
      }
      else if (expectShortcut)
      {
        if (arguments[i].equalsIgnoreCase("delete"))
        {
          shortcutMode = 0;
        }
        else if (arguments[i].equalsIgnoreCase("v3mini"))
        {
          shortcutMode = 1;
        }
        else if (arguments[i].equalsIgnoreCase("rpnRule1"))
        {
          shortcutMode = 2;
        }
        else
        {
          shortcutMode = -1;
          commandError = true;
        }

        expectShortcut = false;
      }
      else if(expectRpn)
      {
        rpn = arguments[i];
        expectRpn = false;
      }
      else if (expectStartupPerf)
      {
        if (arguments[i].equalsIgnoreCase("high"))
        {
          startupPerf = 0;
        }
        else if (arguments[i].equalsIgnoreCase("balanced"))
        {
          startupPerf = 1;
        }
        else if (arguments[i].equalsIgnoreCase("lowpower"))
        {
          startupPerf = 2;
        }
        else if (arguments[i].equalsIgnoreCase("default"))
        {
          startupPerf = 3;
        }
        else
        {
          startupPerf = -1;
          commandError = true;
        }

        expectStartupPerf = false;
      }
      else  if (expectMcoDiv)
      {
        int d = -1;

        try
        {
          d = Integer.parseInt(arguments[i]);
        }
        catch (final NumberFormatException ex)
        {
          invalidNumber = arguments[i];
        }

        // Only divisors 1 to 5 are accepted. The value minus one is shifted into the upper nibble:
        // 1 gives 0x00, 2 gives 0x10, 5 gives 0x40. A non-number leaves d at -1, so both
        // invalidNumber and commandError end up set.
        if ((d > 0) && (d <= 5))
        {
          mcoDivisor = (byte) ((d - 1) << 4);
        }
        else
        {
          mcoDivisor = -1;
          commandError = true;
        }

        expectMcoDiv = false;
      }
      else if (arguments[i].equalsIgnoreCase("-jtag"))
      {
        firmwareType = 2;
        jtag = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-swim"))
      {
        firmwareType = 3;
        swim = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-jtag_swim"))
      {
        firmwareType = 4;
        jtagSwim = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-msvcp"))
      {
        msvcp = true;
        // -msvcp picks mass-storage firmware only if no d*_msc switch came before it, and a later
        // one clears massStorage. So "-msvcp -d32_msc" and "-d32_msc -msvcp" both end with type 7.
        if (!d32Msc && !d8d32MscBr && !d8Msc)
        {
          firmwareType = 5;
          massStorage = true;
        }
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-audio"))
      {
        firmwareType = 6;
        audio = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-d32_msc"))
      {
        firmwareType = 7;
        d32Msc = true;
        massStorage = false;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-d8_d32_msc_br"))
      {
        firmwareType = 9;
        d8d32MscBr = true;
        massStorage = false;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-d8_msc"))
      {
        firmwareType = 8;
        d8Msc = true;
        massStorage = false;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-update"))
      {
        update = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-force_prog"))
      {
        forceProg = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-usb_max_current"))
      {
        expectUsbCurrent = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-volume"))
      {
        expectVolume = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-deleteV"))
      {
        deleteVolume = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-board"))
      {
        expectBoard = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-deleteB"))
      {
        deleteBoard = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-dfuNoPowerOff"))
      {
         dfuNoPowerOff = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-dfuPowerOffNormal"))
      {
        dfuPowerOffNormal = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-dfuStartTargetAfterEnum"))
      {
         dfuStartTargetAfterEnum = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-dfuDoNotStartTargetAfterEnum"))
      {
         dfuDoNotStartTargetAfterEnum = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-sn"))
      {
         expectSerialNum = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-checkVer"))
      {
         checkVer = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-checkDfuVer"))
      {
         checkDfuVer = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-displayLastJtagVer"))
      {
         displayLastJtagVer = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-dynOpt"))
      {
         expectDynOpt = true;
         optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-shortcut"))
      {
        expectShortcut = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-rpn"))
      {
        expectRpn = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-deleteRpn"))
      {
        deleteRpn = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-startup_perf"))
      {
        expectStartupPerf = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-mco_hse"))
      {
        // Each of the three MCO source switches expects a divisor as the next argument.
        mcoSource = 2;
        expectMcoDiv = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-mco_hsi"))
      {
        mcoSource = 1;
        expectMcoDiv = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-mco_pll"))
      {
        mcoSource = 3;
        expectMcoDiv = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-mco_none"))
      {
        // -mco_none takes no divisor and sets both fields directly.
        mcoSource = 0;
        mcoDivisor = 0;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-mco_delete"))
      {
        // Only the source is cleared here. A source switch that comes after it sets the source
        // again, and run rejects that combination.
        mcoSource = -1;
        mcoDelete = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-internal_action1"))
      {
        action1 = true;
        optionsGiven = true;
      }
      else if (arguments[i].equalsIgnoreCase("-internal_action2"))
      {
        action2 = true;
        optionsGiven = true;
      }
      else
      {
        // Any unrecognised word is a syntax error but still counts as a command-line option.
        commandError = true;
        optionsGiven = true;
      }
    }
  }

  /**
   * Returns whether command line options were given
   * @return \c true The program runs in command line mode \c false The GUI version of the program is shown
   */
  final boolean hasOptions()
  {
    return optionsGiven;
  }

  
  /**
   * Holds what parse chose, but run may change it to 5 when a -volume implies mass storage, so
   * read it after run.
   */
  final int getFirmwareType()
  {
    return firmwareType;
  }
  
  /**
   * Returns an indication of force programming required
   * @return \c true programming will be performed event is wrong version of firmware is detected
   */
  final boolean isForceProg()
  {
    return forceProg;
  }


  final boolean isCheckVer()
  {
    return checkVer;
  }

    final boolean isCheckDfuVer() { return checkDfuVer; }

    final boolean isDisplayLastJtagVer() { return displayLastJtagVer; }

  /**
   * Method that performs the commands requested from command line. <br>
   * After parameters have been collected, they are set for use at upgrade and the procedure proceed.
   * @param uiInterface The reference to the interface implementing StlinkInterface in
   * current run mode 
   * @param options The reference to settings for current technology (JTAG, SWIM, MSC ...)
   * @return \c 0 Success 
   */
  final long  run(final StlinkUpgrader  uiInterface, final  DeviceStatus options)
  {
    // The checks run in a fixed order, and the first one that fails returns 20; uiInterface may be
    // null, in which case nothing is logged. The settings object is touched only after all checks
    // pass, so a rejected command leaves it unchanged.
    if (commandError)
    {
      if (uiInterface != null)
      {
        uiInterface.log3("Command syntax error");
      }
      
      return 20;
    }
    
    if (invalidNumber != null )
    {
      if (uiInterface != null)
      {
        uiInterface.log3("A wrong string was given as number: " + invalidNumber);
      }

      return 20;
    }
  
    if (update && forceProg)
    {
      if (uiInterface != null)
      {
        uiInterface.log3("Parameter error: update and force_prog flags simultaneously set");
      }
      
      return 20;
    }
    
    if (volumeName != null)
    {
      // Without -msvcp, names starting with the reserved prefixes are refused, whatever their
      // case. Any other name selects mass-storage firmware unless a d*_msc type was chosen:
      // "-volume MYDISK" alone gives massStorage true and type 5.
      if (!msvcp)
      {
        if (volumeName.toUpperCase().startsWith("NUCLEO") || volumeName.toUpperCase().startsWith("EVA")
            || volumeName.toUpperCase().startsWith("DIS") || volumeName.toUpperCase().startsWith("NOD")
            || (volumeName.toUpperCase().startsWith("STLINK")))
        {
          if (uiInterface != null)
          {
            uiInterface.log3("-volume " + volumeName + " reserved for ST boards");
          }
          
          return 20;
        }
        else if (!d32Msc && !d8d32MscBr && !d8Msc)
        {
          massStorage = true;
          firmwareType = 5;
        }
      }
      
      // This runs after the volume may have set massStorage, so the user gets this message rather
      // than the multiple-family error below.
      if (jtag || swim || jtagSwim || audio)
      {
        if (uiInterface != null)
        {
          uiInterface.log3("-volume NAME_OF_VOLUME: reserved for mass storage firmware type; ignored on other firmwares");
        }
        
        return 20;
      }
      
      // A name over 11 characters only produces a warning; no error is returned, and this method
      // does not shorten the name.
      if ((volumeName.length() > 11) && (uiInterface != null))
      {
        uiInterface.log3("-volume NAME_OF_VOLUME: is limited to 11 characters and has been truncated");
      }
    }
    
    // Counts the chosen firmware families. -msvcp itself is not counted, only the massStorage it
    // may imply.
    int k = 0;
    if (jtag) k++;
    if (swim) k++;
    if (jtagSwim) k++;
    if (massStorage) k++;
    if (audio) k++;
    if (d8Msc) k++;
    if (d32Msc) k++;
    if (d8d32MscBr) k++;
    
    if (k > 1)
    {
      if (uiInterface != null)
      {
        uiInterface.log3("Parameter error: must choose between jtag, swim, jtag_swim, mass storage, audio, d32_msc, d8_msc or d8_d32_msc_br");
      }
      
      return 20;
    }
    
    // For example, 50 or 600 logs the range message and returns 20, while 100 and 500 pass.
    if ((usbMaxCurrent != -1) && ((usbMaxCurrent < 100) || (usbMaxCurrent > 500)))
    {
      if ( uiInterface != null )
      {
        uiInterface.log3("-usb_max_current Val: max current expected on USB bus, in decimal, in the range 100 mA - 500 mA");
      }
      
      usbMaxCurrent = -1;
      return 20;
    }
       
    if ((dfuNoPowerOff == true) && (dfuPowerOffNormal == true))
    {
        if (uiInterface != null)
            uiInterface.log3("Incompatible instructions for DFU Power Off mode");
        return 20;
    }
    
     if ((dfuStartTargetAfterEnum == true) && (dfuDoNotStartTargetAfterEnum == true))
    {
        if (uiInterface != null)
            uiInterface.log3("Incompatible instructions for DFU Start Target After Enum");
        return 20;
    }

     if ( (volumeName != null) && deleteVolume)
     {
       if ( uiInterface != null ) uiInterface.log3("volume ignored because of incompatible command");
       return 20;
     }

     if (deleteBoard && (boardName != null) )
     {
       if ( uiInterface != null ) uiInterface.log3("board parameter ignored because of incompatible command");
         return 20;
     }

     // A -dynOpt value needs mass-storage or d8_d32_msc_br firmware.
     if (((mscMode == 'M') || (mscMode == 'W') || (mscMode == 'V')) && !d8d32MscBr && !massStorage)
     {
      if (uiInterface != null)
      {
        uiInterface.log3("-dynOpt incompatible with this firmware type");
      }

      return 20;
     }

    if ((rpn != null) && deleteRpn)
    {
     if (uiInterface != null) uiInterface.log3("RPN ignored because of incompatible command");
     return 20;
    }

    // The rpnRule1 shortcut cannot work without an RPN value.
    if ((rpn == null) && (shortcutMode == 2))
    {
     if (uiInterface != null) uiInterface.log3("RPN parameter is required for shortcut");
     return 20;
    }


    // Without d32_msc or d8_d32_msc_br firmware, startup performance and shortcuts are refused,
    // and an MCO source is allowed only with one fixed divisor. HSI and HSE need divisor 1 (stored
    // as 0) and PLL needs 2 (stored as 0x10). So "-mco_pll 2" passes and "-mco_hse 3" (0x20)
    // fails; -mco_none, with source 0, is not tested here.
    if (!d32Msc && !d8d32MscBr )
    {
      if (startupPerf != -1)
      {
       if (uiInterface != null)
       {
         uiInterface.log3("-startup_perf incompatible with this firmware type");
       }

       return 20;
      }

      if (shortcutMode != -1)
      {
        if (uiInterface != null)
        {
         uiInterface.log3("-shortcut incompatible with this firmware type");
        }

        return 20;
      }


      if ((mcoSource != -2) && (mcoSource != -1))
      {
        if (((mcoSource == 1) && (mcoDivisor != 0))    // divisor not needed for HSI
          || ((mcoSource == 2) && (mcoDivisor != 0))    // or HSE
          || ((mcoSource == 3) && (mcoDivisor != 0x10))    // or PLL clock/2
        )
        {
          if (uiInterface != null) uiInterface.log3("-mco_...: source and divisor incompatible with this firmware type");
          mcoSource = -2;
          return 20;
        }
      }
    }

    // "-mco_delete -mco_hsi 1" ends with source 1 and mcoDelete set, so it fails here. "-mco_hsi 1
    // -mco_delete" leaves source -1 and only deletes.
    if ((mcoSource != -2) && (mcoSource != -1) && mcoDelete)
    {
      if (uiInterface != null) uiInterface.log3("MCO param ignored because of incompatible command");
      return 20;
    }

    if (action1 && action2)
    {
      if (uiInterface != null) uiInterface.log3("action1 ignored because of incompatible command");
      return 20;
    }


    // A missing settings object returns the error code without logging anything.
    if (options == null)
    {
      return 20;
    }

    // Delete and set cannot both reach this point, because the earlier checks reject those pairs.
    // The same holds for board, RPN and the DFU pairs below.
    if (deleteVolume)
    {
      options.deleteVolumeName();
    }
    else if (volumeName != null )
    {
      options.setVolumeName(volumeName);
    }

    if (deleteBoard)
    {
      options.deleteBoardName();
    }
    else if (boardName != null)
    {
      options.setBoardName(boardName);
    }

    if (deleteRpn)
    {
      options.deleteRpn();
    }
    else if (rpn != null)
    {
      options.setRpn(rpn);
    }

    if (usbMaxCurrent != -1)
    {
      options.setUsbMaxCurrent(usbMaxCurrent);
    }
    
    // At most one flag of each DFU pair is set here, so each DFU setting gets at most one call.
    if ( dfuNoPowerOff == true )
        options.setDfuNoPowerOff( true );
    if ( dfuPowerOffNormal == true )
        options.setDfuNoPowerOff( false );
    
    if ( dfuStartTargetAfterEnum == true )
        options.setDfuStartTargetAfterEnum( true );
    if ( dfuDoNotStartTargetAfterEnum == true )
        options.setDfuStartTargetAfterEnum( false );

    // These three are passed even when unset, carrying -1 into the settings object.
    options.setMscMode(mscMode);

    options.setShortcutMode(shortcutMode);

    options.setStartupPerf(startupPerf);

    if (mcoDelete)
    {
      options.deleteMco();
    }
    else
    {
      // This is also called when no MCO option was given, with source -2 and divisor -1.
      options.setMco(mcoSource, mcoDivisor);
    }

    options.setAction1(action1);
    options.setAction2(action2);

    return 0;
  }
}
