package eu.velvevo.commons.user

/**
 * [IUsersMigrator] effectue les opérations nécessaires lors d'une mise à jour
 * des données des comptes utilisateurs.
 *
 * @param from La version à partir de laquelle migrer
 * @param userMgr Le gestionnaire de comptes
 */
interface IUsersMigrator {
  /**
   * Returns the version reached once migration is done, starting from the version given in from.
   */
  fun migrate(from: Int, userMgr: IUserMgr): Int

  /**
   * Key under which the version reached by the user account migration is stored.
   */
  companion object {
    /**
     * La clé indiquant la version de migration des comptes utilisateurs.
     */
    val USER_MIGRATION_VERSION: String = "USER_MIGRATION_VERSION"
  }
}
