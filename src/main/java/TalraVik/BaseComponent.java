package TalraVik;

/**
 * The base of the program's components.
 */
class BaseComponent {
}
