package TalraVik;

/**
 * Adds nothing to BaseComponent; it only inherits its behavior.
 */
class DefaultBase extends BaseComponent {}
