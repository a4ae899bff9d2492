package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;

/*
 * Transition type.
 */
public enum RealTimesTransition
{
	//
	// Special transitions (not user selectable)
	//
	
	ALPHA_FADE_IN,
	
	/**
	 * The three constants without an argument use the no-arg constructor, so they are the only
	 * ones that are not user selectable and never premium.
	 */
	ALPHA_FADE_OUT,
	
	PASS_THROUGH,
	
	//
	// User selectable transitions
	//
	
	// No premium req.
	CUT(false),
	BLEND(false),
	SWIPE(false),
	
	// Premium req.
	BAR_SWIPE(true),
	SQUARES(true),
	FLASH(true),
	ACTION(true);

	
	/**
	 * Defaults to true; only the no-arg constructor clears it.
	 */
	private boolean mIsUserSelectable = true;	// user selectable
	private boolean mIsPremium;					// premium feature
	
	//
	// constructor
	//
	
	private RealTimesTransition()
	{
		mIsPremium = false;
		mIsUserSelectable = false;
	}
	
	private RealTimesTransition(boolean premium)
	{
		mIsPremium = premium;
	}
	

	/**
	 * Is the transition a premium feature that is available in the app configuration
	 * @return false if not available
	 */
	public boolean isPremiumAvailable()
	{
		// Needs both the per-value flag and the app-wide premium switch, so a free transition such
		// as CUT also returns false here.
		return mIsPremium && AppConfigProvider.getAppConfig().isPremiumEnabled();
	}

	/**
	 * Whether this is an alpha fade or pass-through transition
	 */
	public boolean isAlphaFade()
	{
		// PASS_THROUGH counts as well, so callers treat it like the two fades.
		return this == RealTimesTransition.ALPHA_FADE_IN
				|| this == RealTimesTransition.ALPHA_FADE_OUT
				|| this == RealTimesTransition.PASS_THROUGH;
	}
	
	/**
	 * Whether the transition is user selectable
	 */
	public boolean isUserSelectable()
	{
		return mIsUserSelectable;
	}
	
	/**
	 * Converts this transition to a SDK proxy.
	 */
	public RealTimesTransitionProxy toProxy()
	{
		RealTimesTransitionProxy result;
		
		// Mapping is by name, one case per constant. A constant added without its own case falls
		// to default and becomes PASS_THROUGH without any error.
		switch (this)
		{
			case ACTION:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ACTION);
				break;
			case ALPHA_FADE_IN:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_IN);
				break;
			case ALPHA_FADE_OUT:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_OUT);
				break;
			case BAR_SWIPE:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BAR_SWIPE);
				break;
			case BLEND:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BLEND);
				break;
			case CUT:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.CUT);
				break;
			case FLASH:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.FLASH);
				break;
			case SQUARES:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SQUARES);
				break;
			case SWIPE:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SWIPE);
				break;
			case PASS_THROUGH:
			default:
				result = new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PASS_THROUGH);
				break;
		}

		return result;
	}

	/**
	 * Converts a RealTimesTransitionProxy to a RealTimesTransition.
	 * @param proxy the proxy to convert
	 * @return the conversion result
	 */
	public static RealTimesTransition fromProxy(RealTimesTransitionProxy proxy)
	{
		RealTimesTransition result;
		
		// A null proxy, a null proxy value, or a proxy value with no case below, yields
		// PASS_THROUGH instead of failing.
		if (proxy == null || proxy.getValue() == null)
		{
			result = PASS_THROUGH;
		}
		else
		{
			switch (proxy.getValue())
			{
				case ACTION:
					result = ACTION;
					break;
				case ALPHA_FADE_IN:
					result = ALPHA_FADE_IN;
					break;
				case ALPHA_FADE_OUT:
					result = ALPHA_FADE_OUT;
					break;
				case BAR_SWIPE:
					result = BAR_SWIPE;
					break;
				case BLEND:
					result = BLEND;
					break;
				case CUT:
					result = CUT;
					break;
				case FLASH:
					result = FLASH;
					break;
				case SQUARES:
					result = SQUARES;
					break;
				case SWIPE:
					result = SWIPE;
					break;
				case PASS_THROUGH:
				default:
					result = PASS_THROUGH;
					break;
			}
		}
		
		return result;
	}
}
