package eu.velvevo.commons.security;

import java.util.HashSet;

/**
 * Ensemble de noms de rôles.
 */
public class RolesSet extends HashSet<String>
{
}
