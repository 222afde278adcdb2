package com.ea.blast;

/**
 * Input module type ids shared with the native side.
 */
class ModuleCatalog
{
	/**
	 * These values must match the native side's ids; -1 means no module.
	 */
	protected static final int kModuleTypeIdInvalid = -1;
	protected static final int kModuleTypeIdTouchPad = 1;
	protected static final int kModuleTypeIdTouchScreen = 2;
	protected static final int kModuleTypeIdMouse = 3;
}
