package mps.client.smartsdk.install;

/**
 * The application targets that can be installed or uninstalled. CommandLine matches the names
 * exactly, so they must stay as the usage text gives them.
 */
public enum ApplicationTarget
{
    Legacy,
    CommonClient
}
