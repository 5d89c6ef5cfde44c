/*
 * Tests user support: password hashing with rules and with LDAP-style and older formats. It also
 * covers an anonymous user manager that is its own user, and writing user properties as JSON and
 * CSV. Member is a minimal user in groups. Its account is its only per-instance state, and the
 * rest of its answers are fixed.
 */
package eu.velvevo.commons.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.syntax.csv.CsvSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

class UsersTest {

  /** A user in two groups. */
  static class Member extends UserAbstract implements IUserGroupable {
    final String fAccount;

    Member(String pAccount) { fAccount = pAccount; }

    public String getAccount() { return fAccount; }
    @Override public String getFirstName() { return "Ada"; }
    @Override public String getLastName() { return "Lovelace"; }
    /**
     * Both checks return null for any input.
     */
    public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) { return null; }
    public EInvalidAuthCause checkAuthStamp(long pAuthStamp) { return null; }
    /**
     * Only the key ext has an extended value; the JSON test below relies on email having none.
     */
    @Override public Object getExtendedProperty(String pKey) { return "ext".equals(pKey) ? "x" : null; }
    @SuppressWarnings("unchecked")
    @Override public <T> T getAdapted(Class<T> pInterface) { return pInterface == IUserGroupable.class ? (T) this : null; }
    public List<String> getGroups() { return List.of("g1"); }
    /**
     * The flattened list adds g0, which getGroups does not hold.
     */
    public String[] getFlattenedGroups() { return new String[] {"g1", "g0"}; }
    /**
     * pFlatten is ignored; the lookup always uses the flattened groups.
     */
    public boolean isInGroup(String pGroup, boolean pFlatten) { return Arrays.asList(getFlattenedGroups()).contains(pGroup); }
  }

  @Test
  void hashesWithRulesAndLdapFormats() {
    PasswordHasher vHasher = new PasswordHasher();
    vHasher.setHashRules("account;creationDate;suffix=s%C3%A9l;method=SC_SHA512");
    // The hash depends on both the account and the creation date, so changing either one makes the
    // comparison fail; export then import keeps it valid.
    byte[] vHash = vHasher.digestPassword("pw", "alice", 1234L);
    assertEquals(65, vHash.length);
    assertTrue(vHasher.compareDigestPassword("pw", "alice", 1234L, vHash));
    assertFalse(vHasher.compareDigestPassword("pw", "bob", 1234L, vHash));
    assertFalse(vHasher.compareDigestPassword("pw", "alice", 1235L, vHash));
    assertTrue(vHasher.compareDigestPassword("pw", "alice", 1234L, PasswordHasher.importHashPassword(PasswordHasher.exportHashPassword(vHash))));

    // A salted SHA-256 hasher with a fixed salt. Its export carries the {SSHA256} prefix. A new
    // default hasher, built without method or salt, still accepts the right password and rejects a
    // case change.
    PasswordHasher vLdap = new PasswordHasher(PasswordHasher.HashMethod.SSHA256, false, "salt".getBytes(StandardCharsets.UTF_8));
    String vExported = PasswordHasher.exportHashPassword(vLdap.digestPassword("secret", null, 0));
    assertTrue(vExported.startsWith("{SSHA256}"));
    assertTrue(new PasswordHasher().compareDigestPassword("secret", null, 0, PasswordHasher.importHashPassword(vExported)));
    assertFalse(new PasswordHasher().compareDigestPassword("Secret", null, 0, PasswordHasher.importHashPassword(vExported)));
  }

  @Test
  void oldScFormatSaltsWithAccountAndSurvivesExport() {
    // The older digest mixes in the account, so two accounts give different bytes.
    assertFalse(Arrays.equals(PasswordHasher.digestPasswordSc41("pw", "alice", 0, null), PasswordHasher.digestPasswordSc41("pw", "bob", 0, null)));
    byte[] vOld = PasswordHasher.digestPasswordSc41("pw");
    byte[] vImported = PasswordHasher.importHashPassword(PasswordHasher.exportHashPassword(vOld));
    // Export then import returns exactly the same bytes, which a default hasher accepts with no
    // account.
    assertArrayEquals(vOld, vImported);
    assertTrue(new PasswordHasher().compareDigestPassword("pw", null, 0, vImported));
  }

  @Test
  void anonymousManagerActsAsUserWithRoles() throws Exception {
    // The manager acts as its own user: looking up its account or asking for the anonymous user
    // returns the manager itself.
    UserMgrAnonymous vMgr = new UserMgrAnonymous("anon", true, "ctx").setRoles("r1", "r2");
    assertSame(vMgr, vMgr.getUser("anon"));
    assertSame(vMgr, vMgr.getAnonymousUser());
    RolesSet vRoles = new RolesSet();
    vMgr.getAdapted(IRolesCurrentUser.class).overrideRoles(vRoles);
    assertEquals(Set.of("r1", "r2"), vRoles);
    assertEquals("ctx", UserUtils.getProperty(UserAbstract.PROP_appCtx, vMgr));
    // A new String instance is used, so the lookup must match the property name by equals, not by
    // identity.
    assertEquals(List.of("r1", "r2"), UserUtils.getProperty(new String("grantedRoles"), vMgr));
    assertEquals("anon", UserUtils.getUserByNickOrAccount("anon", vMgr).getAccount());
    // The manager's set holds its account. Passed in as the second argument, it is extended with
    // the member's flattened groups, but not with the member's own account.
    assertEquals(Set.of("anon", "g1", "g0"), UserUtils.getFlattenedUserSet(new Member("ada"), UserUtils.getFlattenedUserSet(vMgr, null)));

    StringBuilder vJson = new StringBuilder();
    vMgr.writeToJson(new JsonSerializer(vJson));
    // The JSON holds the account, the user type and the super-admin and anonymous flags.
    assertEquals("{\"account\":\"anon\",\"userType\":\"user\",\"isSuperAdmin\":true,\"isAnonymous\":true}", vJson.toString());
    assertSame(Root_Perms.admin, User_Perms.admin_users.getParent());
  }

  @Test
  void usersWrittenAsJsonCsvAndSets() throws Exception {
    Member vUser = new Member("ada");
    // The full name is the first and last names joined by a space.
    assertEquals("Ada Lovelace", UserUtils.getUserFullName(vUser));
    StringBuilder vJson = new StringBuilder();
    UserUtils.fillUserProps(vUser, new JsonSerializer(vJson), UserProps.newUserPropsCollector("account", "groups", "ext", "email"));
    // email has no value and is left out; groups lists only getGroups, not the flattened g0.
    assertEquals("{\"account\":\"ada\",\"groups\":[\"g1\"],\"ext\":\"x\"}", vJson.toString());
    StringBuilder vCsv = new StringBuilder();
    UserUtils.fillUserProps(vUser, new CsvSerializer(vCsv).setFieldSeparator(','), UserProps.newUserPropsCollector("account", "email", "firstName"));
    // In CSV the missing email stays as an empty cell, keeping the columns aligned.
    assertEquals("\"ada\",,\"Ada\"", vCsv.toString());
    assertEquals(Set.of("g1", "g0"), UserUtils.getFlattenedUserSet(vUser, null));

    Set<IUser> vSet = new HashSet<>(List.of(vUser, new Member("ada")));
    // Two separate Member objects with the same account collapse to one entry, so equals and
    // hashCode treat them as one user.
    assertEquals(1, vSet.size());

    StringBuilder vErr = new StringBuilder();
    new IUsersUpdater.NickConflictException("nick").writeJson(new JsonSerializer(vErr));
    // The conflict exception writes its own JSON, with its type name and the name in conflict.
    assertEquals("{\"type\":\"NickConflictException\",\"nameInConflict\":\"nick\"}", vErr.toString());
  }
}
