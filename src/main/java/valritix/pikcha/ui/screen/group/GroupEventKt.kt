package valritix.pikcha.ui.screen.group
