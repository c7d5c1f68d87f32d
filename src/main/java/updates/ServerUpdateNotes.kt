/*
 * Fills the shared updateNotes holder from utils with a fixed set of launcher release notes,
 * appends the notes passed in, then puts the merged list back in date order. The holder's list is
 * cleared and added to in place, then its value is replaced by a newly sorted list. Each call
 * starts from an empty list, so repeated calls with fresh server notes do not pile up entries.
 * Dates come from getDateFromString, and only those dates decide the final order.
 */
package updates

import models.UpdateNote
import utils.getDateFromString
import utils.updateNotes

// Rebuilds the update notes from the launcher's own notes plus the server's, newest first
fun setServerUpdateNotes(serverUpdateNotes: List<UpdateNote>) {
    // Clearing first makes each call a full rebuild; without it, a second call would add another
    // copy of every launcher note and keep the server notes from the earlier call.
    updateNotes.value.clear()
    // Launcher notes are added newest first, but the sort at the end decides the final order, so
    // their order here only matters among entries that share a date.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.2.1-3",
            subtitle = "Launcher Updates",
            date = getDateFromString("2025-01-22"),
            updates = listOf(
                "Minor bug fixes in the launcher"
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.1.2 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-12-08"),
            updates = listOf(
                "Updated launcher with new domain name https://game-portal.example"
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.1.1 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-11-13"),
            updates = listOf(
                "Fixed minor issue with downloading files from within directories, fixes sound issue."
            )
        )
    )
    // One note can carry several update lines; each string is its own item, and listOf keeps them
    // in the order written.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.1.0 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-11-10"),
            updates = listOf(
                "Launcher now downloads client files to \"Users\" directory which no longer requires running as administrator!",
                "Launcher now correctly updates files on first-time running where previously it would crash.",
                "Launcher now shows version in the title.",
                "Fixed issues with running client from launcher!",
                "Added Game/Login server status to launcher!"
            )
        )
    )
    // This entry and the next share the 2024-11-10 date with v2.1.0 above; the final sort keeps
    // tied entries in the order they were added, so v2.1.0, v2.0.3 and v2.0.2 stay in that
    // sequence.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.0.3 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-11-10"),
            updates = listOf(
                "Updated launcher with Web/Account URLs for account registration!"
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.0.2 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-11-10"),
            updates = listOf(
                "Minor patch for the SWG NGE - Public release."
            )
        )
    )
    // The single update text below is built from two literals joined with +, so it is still one
    // item in the list rather than two.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.0.1 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-02-13"),
            updates = listOf(
                "Launcher updated to v2.0.1 with MAJOR fixes to the file updating process.  " +
                        "Previous launcher incorrectly checked file dates so updated files wouldn't get set to re-download, only newly added files."
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v2.0.0 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2024-02-08"),
            updates = listOf(
                "Launcher updated to v2.0.0 with minor fixes and a change of theme.  Fit for the Acme Forge SWG NGE Release!"
            )
        )
    )
    // Shares 2023-12-13 with v1.1.4 below; because ties keep their insertion order, v1.1.5 stays
    // ahead of v1.1.4 after sorting.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.1.5 Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-12-13"),
            updates = listOf(
                "Bug Fix - Launcher now forces client setup (Settings Button) to be run when SwgClient_r.exe is updated."
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.1.4 Beta-Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-12-13"),
            updates = listOf(
                "Bug Fix - Launcher FTP address now uses ftp domain name.",
                "Bug Fix - Launcher no longer deletes .ui files on game cleanup"
            )
        )
    )
    // The trailing comma inside listOf is allowed in Kotlin and adds no empty item, so this note
    // has exactly one update line; the same holds for the next entry.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.1.3 Beta-Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-12-01"),
            updates = listOf(
                "Bug Fix - Launcher no longer deletes .iff files on game cleanup",
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.1.2 Beta-Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-11-29"),
            updates = listOf(
                "Bug Fix - Launcher no longer deletes ui files, such as .inc files on game cleanup",
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.1.1 Beta-Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-11-25"),
            updates = listOf(
                "Bug Fix - Launcher no longer deletes macros.txt, .inp, and .wpg files on game cleanup",
                "UI Update - UI now contains new button \"Check Client\" which will perform a launcher update check and do an update if necessary, so you don't have to close the client and reopen it to get updates."
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.1.0 Beta-Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-11-05"),
            updates = listOf(
                "Bug Fix - Launcher no longer deletes screenshots on game cleanup",
                "UI Update - UI no longer shows server status, until it's fixed so as to not be confusing to the user",
                "UI Update - Update notes now show the correct date string",
                "Launcher Version - Updated to 1.1.0 Beta Release as the launcher is more or less stable"
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.0.4 Alpha-Release",
            subtitle = "Launcher Updates & Fixes",
            date = getDateFromString("2023-10-22"),
            updates = listOf(
                "Bug Fix - Launcher no longer overwrites user preferences on startup",
                "Bug Fix - Launcher versioning & display",
                "Bug Fix - Fixed the total files to download count",
                "Local FTP IP/Port capability for Local Network usage"
            )
        )
    )
    // Subtitles vary from entry to entry, but only the date takes part in ordering, so titles and
    // subtitles never change where a note lands.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.0.3 Alpha-Release",
            subtitle = "Launcher For Linux & Windows",
            date = getDateFromString("2023-10-04"),
            updates = listOf(
                "Minor fixes for launcher UI",
                "Added launcher version",
                "Added support for linux & windows file systems",
                "Added missing audio files back in"
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.0.2 Alpha-Release",
            subtitle = "Launcher GUI Overhaul",
            date = getDateFromString("2023-10-03"),
            updates = listOf(
                "GUI Updates to overall look & feel of launcher",
                "Fixes to FTP file buffer to improve download speeds",
                "Added in REST service for Server Status"
            )
        )
    )
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.0.1 Alpha-Release",
            subtitle = "Updates to File Download Process",
            date = getDateFromString("2023-09-20"),
            updates = listOf(
                "Updated the way files are downloaded via FTP",
                "Fixes to UI with progress indicator",
                "Fixes to byte calculation with updating files",
                "Fixes to GUI"
            )
        )
    )
    // Oldest launcher entry; its update lines are ordered steps rather than a list of changes, and
    // listOf keeps them in the order written.
    updateNotes.value.add(
        UpdateNote(
            title = "Launcher v1.0.0 Alpha-Release",
            subtitle = "A Simple Launcher For Alpha Testing",
            date = getDateFromString("2023-09-19"),
            updates = listOf(
                "Right click .exe file",
                "Click Properties",
                "Click Compatibility",
                "Run the program as administrator",
                "Click \"Apply\"",
                "Click \"Okay\""
            )
        )
    )
    // Server notes go after all launcher notes and are not checked against them, so a repeated
    // title or date from the server gives a second entry, and an empty list leaves only the
    // launcher notes. A server note dated the same day as a launcher note ends up after it once
    // the list is sorted.
    serverUpdateNotes.forEach { updateNotes.value.add(it) }
    // sortedByDescending returns a new list and is stable, so equal dates keep their insertion
    // order. toMutableList makes the result mutable again, so the next call's clear and add still
    // work, and the assignment replaces the list object rather than reordering the old one.
    updateNotes.value = updateNotes.value.sortedByDescending { it.date }.toMutableList()
}
